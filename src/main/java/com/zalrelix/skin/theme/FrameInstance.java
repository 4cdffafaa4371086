package com.zalrelix.skin.theme;

import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SkinFrame;

import java.awt.Graphics;
import java.awt.Insets;

/**
 * A FrameInstance holds information about an active skin frame.  This
 * would include its decoration, query interface and timeline.
 *
 */

public class FrameInstance
{
	private InstanceQuery query;
	private Decoration decoration;
	private TimelineInstance timelineInstance;
	private SkinFrame skinFrame;

	public FrameInstance( SkinFrame skinFrame, Theme theme, Frame frame, InstanceQuery query ){
	    this.skinFrame = skinFrame;
	    this.query = query;
		// Null when the key is missing or unknown. paint() then draws nothing.
		this.decoration = theme.getDecoration( frame.getDecorationKey() );

		Timeline timeline = theme.getTimeline( frame.getTimelineKey() );
		this.timelineInstance = new TimelineInstance( theme, timeline, this );
	}

	protected SkinFrame getSkinFrame(){
	    return skinFrame;
	}
	
	protected InstanceQuery getQuery(){
		return query;
	}

	protected Decoration getDecoration(){
		return decoration;
	}

	protected void start(){
		// Without a decoration the timeline has nothing to play, so it is not started.
		if ( getDecoration() == null ){
			return;
		}
		timelineInstance.start();

		// play a non-renderable decoration directly when the timeline has no triggers:
		if ( !timelineInstance.hasTriggers() && !getDecoration().isRenderable() ){
			getDecoration().play( skinFrame );
		}
	}

	protected void stop(){
		timelineInstance.stop();
	}

	protected void paint( SkinFrame frame, Graphics graphics, Insets borderInsets ){
		if ( decoration != null ){
			// While the timeline runs, the Player draws the frames. This path paints the
			// decoration only once the timeline has finished.
			if ( timelineInstance.isFinished() ){
				decoration.renderComponent( query, graphics, borderInsets, timelineInstance );
			}
		}
	}
}
