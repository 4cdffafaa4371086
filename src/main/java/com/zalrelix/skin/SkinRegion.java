/*
 * Turns an outline described in text into pixel coordinates for a given width and height. A region
 * holds islands, each an ordered list of codes (move, line, arc, circle). Their points are
 * resolved one after another into one shared int buffer as x,y pairs, with a shared cursor holding
 * the last resolved point. The result comes out per island as int arrays or Polygons, or merged
 * into one Area by exclusive-or.
 */
package com.zalrelix.skin;

import java.awt.Polygon;
import java.awt.geom.Area;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public final class SkinRegion
{
	// Region codes.
	public static final int CODE_MOVETO = 0;
	public static final int CODE_LINETO = 1;
	/**
	 * ARCTO holds two points; with the cursor they are handed to SkinMath.calculate3PointArc.
	 */
	public static final int CODE_ARCTO = 2;
	public static final int CODE_CIRCLETO = 3;
	
	// Internal constants.
	private static final int MAX_ARC_POINTS = 72;
	/**
	 * Arc density is radius/2.5 + 7 points per full turn, capped at MAX_ARC_POINTS; a circle of
	 * radius 50 gets 27 points.
	 */
	private static final double ARC_STEP_DIVISOR = 2.5;
	
	// Code names.
	private static final String[] CODE_NAMES = {"MOVE","LINE","ARC","CIRCLE"};

	// Buffer for regions.
	private int[] buffer = new int[2048];

	// Array with islands.
	private ArrayList<RegionIsland> islands = new ArrayList<RegionIsland>();

	// Graphics state.
	private int cursorX = 0;
	/**
	 * Last resolved point, shared by every island and code of this region; relative points, arcs
	 * and circles start from it.
	 */
	private int cursorY = 0;

	public SkinRegion()
	{
	}

	public void output()
	{
		System.out.println("Region contains " +islands.size()+ " island(s)");
		for(int island=0;island<islands.size();island++)
			islands.get(island).output();
		System.out.println("End of region");
	}
	
	/**
	 * True when no island has any code, including when there are no islands at all.
	 */
	public synchronized boolean isEmpty()
	{
		for(int index=0;index<islands.size();index++)
		{
			RegionIsland regionIsland = islands.get(index);
			if(regionIsland.codes.size()>0)
				return(false);
		}
		return(true);
	}
	
	public synchronized void addIsland(RegionIsland island)
	{
		islands.add(island);
	}

	/**
	 * The island shares this region's buffer and cursor but is left out of calculations until
	 * passed to addIsland.
	 */
	public RegionIsland createIsland()
	{
		return(new RegionIsland());
	}

	/**
	 * One array of x,y pairs per island, in the order added; any exception is printed and yields
	 * an empty outer array.
	 */
	public synchronized int[][] calculate(int regionWidth, int regionHeight)
	{
		try/*--------------------------------------------------------------*/
		{
			int[][] out = new int[islands.size()][];
			
			for(int down=0;down<out.length;down++)
				out[down] = islands.get(down).calculate(regionWidth,regionHeight);

			return(out);
		}
		catch(Exception e)
		/*--------------------------------------------------------------*/
		{
			e.printStackTrace();
			return(new int[0][0]);
		}
	}

	/**
	 * Exclusive-or means overlapping islands cancel: a small square inside a large one leaves a
	 * frame with a hole.
	 */
	public synchronized Area calculateArea(int regionWidth, int regionHeight)
	{
		Area area = new Area();
		for(int down=0;down<islands.size();down++)
		{
			area.exclusiveOr(new Area(islands.get(down).calculatePolygon(regionWidth,regionHeight)));
		}
		return(area);
	}
	
	/**
	 * For each axis, text without a dot means whole pixels, text with one a fraction of the size,
	 * and a leading @ an offset from the cursor.
	 */
	public class RegionPoint
	{
		private double x = 0.0;
		private double y = 0.0;
		private boolean xIsInteger = false;
		private boolean yIsInteger = false;
		private boolean xRelative = false;
		private boolean yRelative = false;
		
		public RegionPoint()
		{
		}
		
		public void output()
		{
			System.out.print("\t\t\t");
			if(xIsInteger)
				System.out.print((int)x);
			else
				System.out.print(x);
			System.out.print(",");
			if(yIsInteger)
				System.out.println((int)y);
			else
				System.out.println(y);
			
		}

		private int resolveCoordinate(
			double value,
			boolean isInteger,
			boolean isRelative,
			int size,
			int cursor)
		{
			int out = cursor;

			// Positioning in pixels.
			if(isInteger)
			{
				if(isRelative)
					out += (int)value;
				else
				{
					// Absolute position in pixels; negative values count from the end.
					out = (int)value;
					
					if(out<0)
						out = size+out;
				}
			}
			else
			// Positioning as a fraction of the size.
			{
				if(isRelative)
					out += (int)(value*size);
				else
					out = (int)(value*size);
			}
			
			return(out);
		}
		
		/**
		 * Writes x then y at index, moves the cursor to each result and returns index+2.
		 */
		private int writePoint(
			int[] out,
			int index,
			int regionWidth,
			int regionHeight)
		{
			// Resolve x coordinate.
			cursorX = out[index++] = resolveCoordinate(x,xIsInteger,xRelative,regionWidth,cursorX);
			
			// Resolve y coordinate.
			cursorY = out[index++] = resolveCoordinate(y,yIsInteger,yRelative,regionHeight,cursorY);
			
			return(index);
		}
		
		public void setX(String in)
			throws SAXException
		{
			try /*---------------------------------------------------*/
			{
				xIsInteger = in.indexOf(".")<0;
				xRelative = in.startsWith("@");

				if(xRelative)
					in = in.substring(1);
				
				x = Double.parseDouble(in);
					
				// Success !!!
				return;
			}
			catch(Exception e)
			/*-----------------------------------------------------*/
			{
				throw new SAXException("Format error for Region point: "+in);
			}
		}
		
		public void setY(String in)
			throws SAXException
		{
			try /*---------------------------------------------------*/
			{
				yIsInteger = in.indexOf(".")<0;
				yRelative = in.startsWith("@");

				if(yRelative)
					in = in.substring(1);
				
				y = Double.parseDouble(in);
					
				// Success !!!
				return;
			}
			catch(Exception e)
			/*-----------------------------------------------------*/
			{
				throw new SAXException("Format error for Region point: "+in);
			}
		}
	}

	/**
	 * One outline step; its code fixes how many points it holds, and an unknown code holds none
	 * and writes nothing.
	 */
	public class RegionCode
	{
		private int code = 0;
		private RegionPoint[] points = null;
		
		public RegionCode(int code)
		{
			this.code = code;

			points = new RegionPoint[pointCount()];
			
			for(int index=0;index<points.length;index++)
				points[index] = new RegionPoint();
		}

		public void output()
		{
			System.out.println("\t\tRegion code " +CODE_NAMES[code]+ " contains " +points.length+ " region point(s)");
			for(int index=0;index<points.length;index++)
				points[index].output();
		}
		
		private int pointCount()
		{
			switch(code)
			{
				case CODE_MOVETO:
				case CODE_LINETO:
				case CODE_CIRCLETO:
					return(1);
				case CODE_ARCTO:
					return(2);
			}
			
			return(0);
		}
	
		/**
		 * Writes pointCount points on the circle with centre parm[0],parm[1] and radius parm[2],
		 * evenly from angle parm[3] to parm[4], both ends included; five points from 0 to π step
		 * by π/4.
		 */
		private int writeArc(int[] out, int index, double[] parm, int pointCount)
		{
			// Calculate the angular difference between each calculated arc point. 
			double deltaAngle = (parm[4]-parm[3])/(pointCount-1);

			// Write arc points into output array.
			for(int down=0;down<pointCount;down++)
			{
				out[index++] = (int)(parm[0]+Math.cos(parm[3]+(deltaAngle*down))*parm[2]);
				out[index++] = (int)(parm[1]+Math.sin(parm[3]+(deltaAngle*down))*parm[2]);
			}
			
			return(index);
		}
		
		/**
		 * Appends this code's coordinates at index and returns the index after them; arcs and
		 * circles read the cursor left by the previous code, so code order matters.
		 */
		private int writeCode(int[] out, int index, int regionWidth, int regionHeight)
		{
			switch(code)
			{
				case CODE_MOVETO:
				case CODE_LINETO:
				{
					index = points[0].writePoint(out,index,regionWidth,regionHeight);
				}
				break;

				case CODE_ARCTO:
				{
					// The starting point of the arc is the last point drawn.
					double xStart = cursorX;
					double yStart = cursorY;

					// Resolve the two remaining points of the arc into integers.
					int[] centerAndEnd = new int[4];
					// Resolving these points moves the cursor, so after the arc it sits on the
					// second point; the start was read just before.
					points[0].writePoint(centerAndEnd,0,regionWidth,regionHeight);
					points[1].writePoint(centerAndEnd,2,regionWidth,regionHeight);
					double[] parm = SkinMath.calculate3PointArc(
						xStart,
						yStart,
						centerAndEnd[0],
						centerAndEnd[1],
						centerAndEnd[2],
						centerAndEnd[3]);
					// Without an arc the two resolved points are written as plain points, giving
					// straight edges.
					if(parm==null)
					// No arc could be calculated; write the points as lines.
					for(int down=0;down<4;down++)
					{
						out[index++] = centerAndEnd[down];
					}
					else
					{
						// Scales the full-turn density by the swept share of a turn, then clamps
						// to 2..72: radius 25 over π gives (10+7)*0.5 = 8.5, so 8 points.
						int pointCount = (int)((parm[2]/ARC_STEP_DIVISOR + 7.0)*(parm[4]-parm[3])/(Math.PI*2.0));
						index = writeArc(out,index,parm,Math.max(2,Math.min(pointCount,MAX_ARC_POINTS)));
					}
				}
				break;

				case CODE_CIRCLETO:
				{
					// The center of the circle is the last point drawn.
					double xStart = cursorX;
					double yStart = cursorY;
					
					// The point is the endpoint of the radius. Convert it into integer.
					int[] endCode = new int[2];
					// This moves the cursor to the radius end, so a following code starts there,
					// not at the centre.
					points[0].writePoint(endCode,0,regionWidth,regionHeight);
					
					double[] parm = new double[5];
					parm[0] = xStart;
					parm[1] = yStart;
					parm[2] = Math.sqrt(((endCode[0]-xStart)*(endCode[0]-xStart)) + ((endCode[1]-yStart)*(endCode[1]-yStart)));
					parm[3] = 0.0;
					parm[4] = Math.PI*2.0;
					
					// At least 7 points over a full turn with both ends included, so the first and
					// last coincide; radius 5 gives 9 points.
					index = writeArc(out,index,parm,Math.min((int)(parm[2]/ARC_STEP_DIVISOR + 7.0),MAX_ARC_POINTS));
				}
				break;
			}

			return(index);
		}
	
		public void setX(int pointIndex, String in)
			throws SAXException
		{
			if(pointIndex>=0 && pointIndex<points.length)
				points[pointIndex].setX(in);
			else
				throw new SAXException("Index for point in region code out of range: " +pointIndex);
		}
	
		public void setY(int pointIndex, String in)
			throws SAXException
		{
			if(pointIndex>=0 && pointIndex<points.length)
				points[pointIndex].setY(in);
			else
				throw new SAXException("Index for point in region code out of range: " +pointIndex);
		}
	}
	
	public class RegionIsland
	{
		private ArrayList<RegionCode> codes = new ArrayList<RegionCode>();
	
		public RegionIsland()
		{
		}
	
		public void output()
		{
			System.out.println("\tIsland " + " contains " + codes.size() + " region code(s)");
			for(int index=0;index<codes.size();index++)
				codes.get(index).output();
			System.out.println("\tEnd of island");
		}
	
		public synchronized void addPoint(RegionCode point)
		{
			codes.add(point);
		}
	
		public RegionCode createPoint(int code)
		{
			return(new RegionCode(code));
		}
	
		/**
		 * Resets the cursor to 0,0 so each island's first relative point counts from the origin,
		 * then returns how many ints were written into the shared buffer from index 0, two per
		 * point.
		 */
		public synchronized int calculateBuffer(int regionWidth, int regionHeight)
		{
			// Buffer size.
			int out = 0;
		
			// Initial state.
			cursorX = 0;
			cursorY = 0;
	
			// Go through all region codes.
			for(int down=0;down<codes.size();down++)
				out = codes.get(down).writeCode(buffer,out,regionWidth,regionHeight);
				
			return(out);
		}
	
		/**
		 * Copies out because the next island's calculation overwrites the same buffer.
		 */
		public synchronized int[] calculate(int regionWidth, int regionHeight)
		{
			int size = calculateBuffer(regionWidth,regionHeight);
			int[] out = new int[size];
			
			System.arraycopy(buffer,0,out,0,size);
		
			return(out);
		}
		
		/**
		 * Consecutive pairs become vertices; Polygon closes the outline itself.
		 */
		public synchronized Polygon calculatePolygon(int regionWidth, int regionHeight)
		{
			int size = calculateBuffer(regionWidth,regionHeight);
			Polygon out = new Polygon();
			
			for(int down=0;down<size;down+=2)
				out.addPoint(buffer[down],buffer[down+1]);
		
			return(out);
		}
	}
}
