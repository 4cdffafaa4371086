/*
 * Builds skinned Swing widgets and dialogs from named templates of a Skin. It also offers helpers
 * for image icons, file dialogs, popup reset and bounds animation. Each createTemplate builder
 * looks the template up, checks its component class, pairs a new frame object with a new instance,
 * and then has the frame realize that instance; the no-argument overloads only supply a
 * "Default.*" name. The list, tree, text and table builders can instead return a scroll pane
 * holding the instance, which the inner frame realizes. Frame animation passes an AnimateFrame
 * between stepAnimation and animationPerformed through invokeLater, while component animation runs
 * every step in one blocking loop.
 */
package com.zalrelix.skin;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/*******************************************************************************
 * A collection of utility methods to simplify the work on the skins and
 * use in applications.
 *
 */
public class SkinUtility implements AnimateComponentListener {
	/**
	 * The template builders and the lookup, menu and file-dialog helpers all read from this skin.
	 * It is set only by the constructor, and if it is null those methods throw
	 * NullPointerException at their first use of it.
	 */
	Skin skin = null;
	
	public SkinUtility(Skin skin) {
		this.skin = skin;
	}	
	
	/**
	 * Scans every window WindowTracker reports and collects the skin content pane of each
	 * SkinApplication or SkinDialog. Other window types, and windows whose content pane is null,
	 * are skipped, so the result is an empty array rather than null when nothing qualifies.
	 */
	public static SkinWindow[] findAllOwnedWindows() {
        ArrayList<SkinWindow> frameList = new ArrayList<SkinWindow>();
        Window[] windowList = WindowTracker.getWindows();
        for (int i = 0; i < windowList.length; i++) {
        	SkinWindow window = null;
            if (windowList[i] instanceof SkinApplication) 
            	window = ((SkinApplication)windowList[i]).getSkinContentPane();
            else if (windowList[i] instanceof SkinDialog)
            	window = ((SkinDialog)windowList[i]).getSkinContentPane();
            if (window != null)
            	frameList.add(window);
        }

        // The array is sized exactly to the list, so toArray fills it in place instead of
        // allocating another one.
        SkinWindow[] wList = new SkinWindow[frameList.size()];
        frameList.toArray(wList);
        return wList;
    } // findAllOwnedWindows

	
	/**
	 * Shared builder pattern: look up the template, and return null if it is missing or not the
	 * expected component class. Then build the frame and create the instance with that frame and
	 * the insets the frame computes for this template. Last, let the frame realize the instance,
	 * which can only happen once the instance exists.
	 */
	public InstanceButton createTemplateButton(String template) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentButton))
			return null;
		
		FrameButton frame = new FrameButton();
		InstanceButton button = new InstanceButton(skin, 
				(ComponentButton)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, button, componentTemplate);
		
		// Only the button, toggle button, combo box, password, text field, text edit, list, tree,
		// table and tab builders mark the base component focusable. Icon, check box, radio, label,
		// image, panel, container, splitter, scroll bar and slider instances keep whatever their
		// constructors set.
		button.getBaseComponent().setFocusable(true);
		return button;
	} // createTemplateButton
	
	
	/**
	 * Returns null under the same conditions as the named overload.
	 */
	public InstanceButton createTemplateButton() {
		return createTemplateButton("Default.Button");
	} // createTemplateButton
	
	
	public InstanceToolIcon createTemplateToolIcon(String template) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentToolIcon))
			return null;
		
		FrameToolIcon frame = new FrameToolIcon();
		InstanceToolIcon button = new InstanceToolIcon(skin, 
				(ComponentToolIcon)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, button, componentTemplate);
		return button;
	} // createTemplateToolIcon
	
	
	public InstanceToolIcon createTemplateToolIcon() {
		return createTemplateToolIcon("Default.ToolIcon");
	} // createTemplateToolIcon
	
	
	/**
	 * Toggle icons share the tool-icon template class and FrameToolIcon with
	 * createTemplateToolIcon; only the instance class differs.
	 */
	public InstanceToggleIcon createTemplateToggleIcon(String template) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentToolIcon))
			return null;
		
		FrameToolIcon frame = new FrameToolIcon();
		InstanceToggleIcon button = new InstanceToggleIcon(skin, 
				(ComponentToolIcon)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, button, componentTemplate);
		return button;
	} // createTemplateToggleIcon
	
	
	public InstanceToggleIcon createTemplateToggleIcon(){
		return createTemplateToggleIcon("Default.ToggleIcon");
	} // createTemplateToggleIcon
	

	public InstanceSplitter createTemplateSplitter(String template, boolean isVertical){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentSplitter))
			return null;
		
		FrameSplitter frame = new FrameSplitter();
		// The orientation is set on the frame before getBorderInsets and realizeComponent run, so
		// both see the chosen direction. The second constructor argument is null here, as it is in
		// the scroll bar, slider and scroll-pane builders.
		frame.setVertical(isVertical);
		InstanceSplitter splitter = new InstanceSplitter(skin, null, 
				(ComponentSplitter)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, splitter, componentTemplate);
		return splitter;
	} // createTemplateSplitter
	

	public InstanceSplitter createTemplateSplitter(boolean isVertical) {
		return createTemplateSplitter("Default.Splitter", isVertical);
	} // createTemplateSplitter
	
		
	/**
	 * Toggle buttons reuse ComponentButton templates and FrameButton, so any button-class template
	 * name is accepted here.
	 */
	public InstanceToggleButton createTemplateToggleButton(String template){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentButton))
			return null;
		
		FrameButton frame = new FrameButton();
		InstanceToggleButton button = new InstanceToggleButton(skin, 
				(ComponentButton)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, button, componentTemplate);
		button.getBaseComponent().setFocusable(true);
		return button;
	} // createTemplateToggleButton
	
	
	public InstanceToggleButton createTemplateToggleButton() {
		return createTemplateToggleButton("Default.Toggle");
	} // createTemplateToggleButton
	
	
	public InstanceCheckBox createTemplateCheckBox(String template) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentCheckBox))
			return null;
		
		FrameCheckBox frame = new FrameCheckBox();
		InstanceCheckBox button = new InstanceCheckBox(skin, 
				(ComponentCheckBox)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, button, componentTemplate);
		return button;
	} // createTemplateCheckBox

	
	public InstanceCheckBox createTemplateCheckBox() {
		return createTemplateCheckBox("Default.CheckBox");
	} // createTemplateCheckBox
	
	
	public InstanceRadioButton createTemplateRadioButton(String template) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentCheckBox))
			return null;
		
		FrameCheckBox frame = new FrameCheckBox();
		// Radio buttons are check-box templates. This flag, set before the insets are taken and
		// before realization, is the only thing that distinguishes them from
		// createTemplateCheckBox.
		frame.setRadioButton(true);
		InstanceRadioButton button = new InstanceRadioButton(skin, 
				(ComponentCheckBox)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, button, componentTemplate);
		return button;
	} // createTemplateRadioButton

	
	public InstanceRadioButton createTemplateRadioButton() {
		return createTemplateRadioButton("Default.RadioButton");
	} // createTemplateRadioButton
	
	
	public InstanceComboBox createTemplateComboBox(String template) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentComboBox))
			return null;
		
		FrameComboBox frame = new FrameComboBox();
		InstanceComboBox box = new InstanceComboBox(skin, 
				(ComponentComboBox)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, box, componentTemplate);
		box.getBaseComponent().setFocusable(true);
		return box;
	} // createTemplateComboBox
	
	
	public InstanceComboBox createTemplateComboBox() {
		return createTemplateComboBox("Default.ComboBox");
	} // createTemplateComboBox
	
	
	/**
	 * Label, image and panel accept a template of any component type.
	 */
	public InstanceLabel createTemplateLabel(String template){
		// The instance receives the template typed as ComponentTemplate, so the only way to get
		// null is a name the skin cannot find.
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		FrameLabel frame = new FrameLabel();
		InstanceLabel label = new InstanceLabel(skin, 
				componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, label, componentTemplate);
		return label;
	} // createTemplateLabel
	
	
	public InstanceLabel createTemplateLabel() {
		return createTemplateLabel("Default.Label");
	} // createTemplateLabel
	

	public InstanceImage createTemplateImage(String template){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;		
		
		FrameImage frame = new FrameImage();
		InstanceImage image = new InstanceImage(skin, 
				componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, image, componentTemplate);
		return image;
	} // createTemplateImage

	
	public InstanceImage createTemplateImage() {
		return createTemplateImage("Default.Image");
	} // createTemplateImage
	
	
	public InstancePanel createTemplatePanel(String template){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		FramePanel frame = new FramePanel();
		InstancePanel panel = new InstancePanel(skin, 
				componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, panel, componentTemplate);
		return panel;
	} // createTemplatePanel
	
	
	public InstancePanel createTemplatePanel() {
		return createTemplatePanel("Default.Static");
	} // createTemplatePanel
	

	/**
	 * The no-argument overload picks "Default.Toolbar" as the default container template.
	 */
	public InstanceContainer createTemplateContainer(String template){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentContainer))
			return null;
		
		FrameContainer frame = new FrameContainer();
		InstanceContainer container = new InstanceContainer(skin, 
				(ComponentContainer)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, container, componentTemplate);
		return container;
	} // createTemplateContainer
	
	
	public InstanceContainer createTemplateContainer() {
		return createTemplateContainer("Default.Toolbar");
	} // createTemplateContainer


	public InstanceScrollBar createTemplateScrollBar(String template, boolean isVertical){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentScrollBar))
			return null;
		
		FrameScrollBar frame = new FrameScrollBar();
		frame.setVertical(isVertical);
		// The scroll bar constructor takes no insets and can throw SkinException, which is
		// swallowed. If construction fails the result is null. If realizeComponent fails, the bar
		// already built is returned unrealized.
		InstanceScrollBar bar = null;
		try{
			bar = new InstanceScrollBar(skin, null, 
					componentTemplate, frame);
			frame.realizeComponent(skin, bar, componentTemplate);
		}catch(SkinException se){
		}
		return bar;
	} // createTemplateScrollBar
	

	public InstanceScrollBar createTemplateScrollBar(boolean isVertical) {
		return createTemplateScrollBar("Default.Scroll", isVertical);
	} // createTemplateScrollBar


	public InstanceSlider createTemplateSlider(String template, boolean isVertical){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentSlider))
			return null;
		
		FrameSlider frame = new FrameSlider();
		frame.setVertical(isVertical);
		// Same construction and exception handling as createTemplateScrollBar, applied to slider
		// templates.
		InstanceSlider slider = null;
		try{
			slider = new InstanceSlider(skin, null, 
					componentTemplate, frame);
			frame.realizeComponent(skin, slider, componentTemplate);
		}catch(SkinException se){
		}
		return slider;
	} // createTemplateSlider
	

	public InstanceSlider createTemplateSlider(boolean isVertical) {
		return createTemplateSlider("Default.Slider", isVertical);
	} // createTemplateSlider


	public InstancePassword createTemplatePassword(String template){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentTextEdit))
			return null;
		
		FrameTextEdit frame = new FrameTextEdit();
		// The password and text-field builders share ComponentTextEdit templates and
		// FrameTextEdit. The flag set here, before the insets are taken, selects the mode.
		frame.setPassword(true);
		InstancePassword password = new InstancePassword(skin, 
				(ComponentTextEdit)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, password, componentTemplate);
		password.getBaseComponent().setFocusable(true);
		return password;
	} // createTemplatePassword
	
	
	public InstancePassword createTemplatePassword() {
		return createTemplatePassword("Default.Password");
	} // createTemplatePassword
	

	public InstanceTextField createTemplateTextField(String template){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentTextEdit))
			return null;
		
		FrameTextEdit frame = new FrameTextEdit();
		frame.setTextField(true);
		InstanceTextField field = new InstanceTextField(skin, 
				(ComponentTextEdit)componentTemplate, frame, 
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, field, componentTemplate);
		field.getBaseComponent().setFocusable(true);
		return field;
	} // createTemplateTextField
	
	
	public InstanceTextField createTemplateTextField() {
		return createTemplateTextField("Default.TextField");
	} // createTemplateTextField
	

	/**
	 * Puts the given component into the viewport of an unrealized scroll pane built from
	 * scrollTemplate. The wrapped component's own frame then realizes the scroll pane using the
	 * wrapped component's template, so the pane is never realized through its own frame.
	 * scrollTemplate must name a scroll-pane template, because createTemplateScrollPane returns
	 * null otherwise.
	 */
	public InstanceScrollPane wrapInScrollPane(
			InstanceQuery viewportComponent, String scrollTemplate) {
		InstanceScrollPane scrollPane = createTemplateScrollPane(scrollTemplate, false);
		scrollPane.setViewportView(viewportComponent.getBaseComponent());
		scrollPane.setBorder(null);
		viewportComponent.getFrameComponent().realizeComponent(skin, 
				(JScrollPane)scrollPane, viewportComponent.getComponentTemplate());
		return scrollPane;
	}

	
	/**
	 * multiLine chooses between InstanceTextPane and InstanceTextEdit, both built from the same
	 * ComponentTextEdit template. With realizeScroll false, the instance is realized and returned.
	 * With it true, the instance goes into an unrealized "Default.ScrollPane" and the scroll pane
	 * is returned, so the text component is reachable only through the viewport.
	 */
	public InstanceQuery createTemplateTextEdit(String template, 
			boolean realizeScroll, boolean multiLine) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null) return null;
		if (!(componentTemplate instanceof ComponentTextEdit)) return null;
		
		FrameTextEdit frame = new FrameTextEdit();
		InstanceQuery instance;
		if (multiLine)
			instance = new InstanceTextPane(skin, (ComponentTextEdit)componentTemplate, 
					frame, frame.getBorderInsets(skin, componentTemplate));
		else
			instance = new InstanceTextEdit(skin, (ComponentTextEdit)componentTemplate, 
				frame, frame.getBorderInsets(skin, componentTemplate));
		instance.getBaseComponent().setFocusable(true);
		if (!realizeScroll) {
			frame.realizeComponent(skin, instance, componentTemplate);
			return instance;
		}

		InstanceScrollPane scrollPane = createTemplateScrollPane("Default.ScrollPane", false);
		scrollPane.setViewportView(instance.getBaseComponent());
		scrollPane.setBorder(null);
		// In this path only the scroll pane is realized, with the text template; the text instance
		// itself is never passed to realizeComponent.
		frame.realizeComponent(skin, (JScrollPane)scrollPane, componentTemplate);
		return scrollPane;
	} // createTemplateTextEdit

	
	public InstanceQuery createTemplateTextEdit(boolean scrollPane, boolean multiLine) {
		String template;
		if (multiLine)
			template = "Default.TextPane";
		else template = "Default.TextEdit";
		return createTemplateTextEdit(template, scrollPane, multiLine);
	} // createTemplateTextEdit


	/**
	 * Same two return shapes as createTemplateTextEdit: either the realized list, or a
	 * "Default.ScrollPane" that holds the list and is realized by the list frame.
	 */
	public InstanceQuery createTemplateList(String template, boolean realizeScroll) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null) return null;
		if (!(componentTemplate instanceof ComponentList)) return null;
		
		FrameList frame = new FrameList();
		InstanceQuery instance = new InstanceList(skin, (ComponentList)componentTemplate, 
					frame, frame.getBorderInsets(skin, componentTemplate));
		instance.getBaseComponent().setFocusable(true);
		if (!realizeScroll) {
			frame.realizeComponent(skin, instance, componentTemplate);
			return instance;
		}

		InstanceScrollPane scrollPane = createTemplateScrollPane("Default.ScrollPane", false);
		scrollPane.setViewportView(instance.getBaseComponent());
		scrollPane.setBorder(null);
		frame.realizeComponent(skin, (JScrollPane)scrollPane, componentTemplate);
		return scrollPane;
	} // createTemplateList

	
	public InstanceQuery createTemplateList(boolean realizeScroll) {
		return createTemplateList("Default.List", realizeScroll);
	} // createTemplateList


	/**
	 * Same two return shapes as createTemplateList, for ComponentTree templates.
	 */
	public InstanceQuery createTemplateTree(String template, boolean realizeScroll) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null) return null;
		if (!(componentTemplate instanceof ComponentTree)) return null;
		
		FrameTree frame = new FrameTree();
		InstanceQuery instance = new InstanceTree(skin, (ComponentTree)componentTemplate, 
					frame, frame.getBorderInsets(skin, componentTemplate));
		instance.getBaseComponent().setFocusable(true);
		if (!realizeScroll) {
			frame.realizeComponent(skin, instance, componentTemplate);
			return instance;
		}

		InstanceScrollPane scrollPane = createTemplateScrollPane("Default.ScrollPane", false);
		scrollPane.setViewportView(instance.getBaseComponent());
		scrollPane.setBorder(null);
		frame.realizeComponent(skin, (JScrollPane)scrollPane, componentTemplate);
		return scrollPane;
	}

	
	public InstanceQuery createTemplateTree(boolean realizeScroll) {
		return createTemplateTree("Default.Tree", realizeScroll);
	}
	

	/**
	 * Without realizeScroll this behaves like the list builder, but the scrolled path builds its
	 * own scroll pane instead of calling createTemplateScrollPane.
	 */
	public InstanceQuery createTemplateTable(String template, boolean realizeScroll) {
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null) return null;
		if (!(componentTemplate instanceof ComponentTable)) return null;
		
		FrameTable frame = new FrameTable();
		InstanceTable instance = new InstanceTable(skin, (ComponentTable)componentTemplate, 
					frame, frame.getBorderInsets(skin, componentTemplate));
		instance.getBaseComponent().setFocusable(true);
		if (!realizeScroll) {
			frame.realizeComponent(skin, instance, componentTemplate);
			return instance;
		}

		try {
			// The scroll frame's bounds start as a copy of the table frame's bounds. The pane uses
			// the "Default.Table.ScrollPane" template, cast without a class check, and takes the
			// table template's margins as its insets. Any exception in this block makes the method
			// return null instead of the bare table.
			FrameScrollPane frameScrollPane = new FrameScrollPane();
			frameScrollPane.getBounds().copy(frame.getBounds());
			ComponentTemplate scrollPaneTemplate = skin.findTemplate("Default.Table.ScrollPane");
			InstanceScrollPane scrollPane = new InstanceScrollPane(skin, null, 
					(ComponentScrollPane)scrollPaneTemplate, frameScrollPane,
					componentTemplate.getAttributes().getMargins());
			scrollPane.setViewportView(instance.getBaseComponent());
			scrollPane.setBorder(null);
			frameScrollPane.setSkinBounded(true);
			frame.realizeComponent(skin, (JScrollPane)scrollPane, componentTemplate);
			// After realization, the border installed on the viewport is moved onto the scroll
			// pane itself and the viewport's border is cleared. In Swing the scroll pane border
			// encloses the scroll bars as well as the viewport. validate then lays the pane out
			// again with the changed borders.
			scrollPane.setBorder(scrollPane.getViewportBorder());
			scrollPane.setViewportBorder(null);
			scrollPane.validate();
			return scrollPane;
		} catch (Exception ex) {
			return null;
		}
	} // createTemplateTable

	
	public InstanceQuery createTemplateTable(boolean realizeScroll) {
		return createTemplateTable("Default.Table", realizeScroll);
	} // createTemplateTable


	public InstanceTab createTemplateTab(String template){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentTab))
			return null;
		
		FrameTab frame = new FrameTab();
		InstanceTab tab = new InstanceTab(skin,
				(ComponentTab)componentTemplate, frame,
				frame.getBorderInsets(skin, componentTemplate));
		frame.realizeComponent(skin, tab, componentTemplate);
		tab.getBaseComponent().setFocusable(true);
		return tab;
	} // createTemplateTab
	

	public InstanceTab createTemplateTab() {
		return createTemplateTab("Default.Tab");
	} // createTemplateTab


	/**
	 * With realize false, the scroll pane is neither focusable nor realized; this suits callers
	 * that realize it through another frame, as the text, list, tree and wrap helpers do. A
	 * SkinException from the constructor yields null. One from realizeComponent yields the
	 * unrealized pane.
	 */
	public InstanceScrollPane createTemplateScrollPane(String template, boolean realize){
		ComponentTemplate componentTemplate = skin.findTemplate(template);
		if (componentTemplate == null)
			return null;
		
		if (!(componentTemplate instanceof ComponentScrollPane))
			return null;
		
		FrameScrollPane frame = new FrameScrollPane();
		InstanceScrollPane scrollPane = null;
		try{
			scrollPane = new InstanceScrollPane(skin, null,
					(ComponentScrollPane)componentTemplate, frame,
					frame.getBorderInsets(skin, componentTemplate));
			if (realize) {
				scrollPane.getBaseComponent().setFocusable(true);
				frame.realizeComponent(skin, (InstanceQuery)scrollPane, componentTemplate);
			}
		}catch(SkinException se){
		}
		return scrollPane;
	} // createTemplateScrollPane

	
	/**
	 * The one-argument overload always realizes the pane.
	 */
	public InstanceScrollPane createTemplateScrollPane(String template) {
		return createTemplateScrollPane(template, true);
	} // createTemplateScrollPane


	public InstanceScrollPane createTemplateScrollPane() {
		return createTemplateScrollPane("Default.ScrollPane");
	} // createTemplateScrollPane

	
	/**
	 * Builds a dialog from the "EMPTY" template inside doPrivileged. title fills the argument that
	 * createSkinDialog leaves null, and the shorter overloads pass "Default.Title" there. The
	 * visible caption comes from text, set on the content pane afterwards. Any exception is
	 * printed and turns into null.
	 */
	public SkinDialog createTemplateSkinFrame(final String title, final String text, 
			final boolean modal, final Dimension size, final JDialog owner){
		return AccessController.doPrivileged(new PrivilegedAction<SkinDialog>() {
			public SkinDialog run() {
				try {
					SkinDialog dialog = new SkinDialog(skin, null, 
							owner, "EMPTY", title, modal, size);
					dialog.getSkinContentPane().setTitle(text);
					return dialog;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		});
	} // createTemplateSkinFrame

	
	/**
	 * Identical to the JDialog-owner version except that the owner is a JFrame.
	 */
	public SkinDialog createTemplateSkinFrame(final String title, final String text, 
			final boolean modal, final Dimension size, final JFrame owner){
		return AccessController.doPrivileged(new PrivilegedAction<SkinDialog>() {
			public SkinDialog run() {
				try {
					SkinDialog dialog = new SkinDialog(skin, null, 
							owner, "EMPTY", title, modal, size);
					dialog.getSkinContentPane().setTitle(text);
					return dialog;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		});
	} // createTemplateSkinFrame


	/**
	 * Supplies "Default.Title" for the title argument.
	 */
	public SkinDialog createTemplateSkinFrame(final String text, 
			final boolean modal, final Dimension size, final JFrame owner){
		return createTemplateSkinFrame("Default.Title", text, modal, size, owner);
	}

	
	/**
	 * Sizes the dialog to the component. The component is packed into a throwaway JFrame so that
	 * layout gives it a size, then removed, and the frame is disposed before the real dialog is
	 * built with that size. The component is added at the origin of the content container only if
	 * a dialog was created; otherwise null is returned and the component is left without a parent.
	 */
	public SkinDialog createTemplateSkinFrame(final String title, final String text, 
			final boolean modal, final JComponent component, final JFrame owner){
		return AccessController.doPrivileged(new PrivilegedAction<SkinDialog>() {
			public SkinDialog run() {
				try {
					JFrame testFrame = new JFrame();
					testFrame.getContentPane().add(component);
					testFrame.pack();
					Dimension size = component.getSize();
					// The component has to leave the test frame before it can join the dialog;
					// dispose releases the test frame's native resources.
					testFrame.remove(component);
					testFrame.dispose();
					// Calls the Dimension overload, which opens its own doPrivileged block nested
					// inside this one.
					SkinDialog dialog = createTemplateSkinFrame(title, text, modal, size, owner);
					if (dialog != null) {
						dialog.getSkinContentPane().getContentContainer().add(component);
						component.setBounds(0, 0, size.width, size.height);
					}
					return dialog;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		});
	} // createTemplateSkinFrame


	public SkinDialog createTemplateSkinFrame(final String text, 
			final boolean modal, final JComponent component, final JFrame owner){
		return createTemplateSkinFrame("Default.Title", text, modal, component, owner);
	} // createTemplateSkinFrame


	public boolean frameExists(String frame){
		return skin.frameExists(frame);		
	} // frameExists

	
	/**
	 * A border or template counts as existing when the skin's lookup for that name returns
	 * non-null.
	 */
	public boolean borderExists(String border){
		return skin.findBorder(border) != null;
	} // borderExists


	public boolean templateExists(String template){
		return skin.findTemplate(template) != null;
	} // templateExists


	/**
	 * Wraps the SkinDialog constructors in doPrivileged. Unlike createTemplateSkinFrame,
	 * exceptions are dropped without printing and null is returned. This JDialog-parent version
	 * passes an explicit null where the skin-frame builders pass a title template.
	 */
	public SkinDialog createSkinDialog(final ApplicationCallback app, final JDialog parent,
			final String templateName, final boolean modal, final Dimension dimension) {
		return AccessController.doPrivileged(new PrivilegedAction<SkinDialog>() {
			public SkinDialog run() {
				try {
					return new SkinDialog(skin, app, parent, templateName, null, modal, dimension);
				} catch (Exception ex) {}
				return null;
			}
		});
	} // createSkinDialog


	/**
	 * The JFrame-parent version calls a constructor that lacks that extra argument.
	 */
	public SkinDialog createSkinDialog(final ApplicationCallback app, final JFrame parent,
			final String templateName, final boolean modal, final Dimension dimension) {
		return AccessController.doPrivileged(new PrivilegedAction<SkinDialog>() {
			public SkinDialog run() {
				try {
					return new SkinDialog(skin, app, parent, templateName, modal, dimension);
				} catch (Exception ex) {}
				return null;
			}
		});
	} // createSkinDialog


	/**
	 * This version gives the dialog no parent window.
	 */
	public SkinDialog createSkinDialog(final ApplicationCallback app,
			final String templateName, final boolean modal, final Dimension dimension) {
		return AccessController.doPrivileged(new PrivilegedAction<SkinDialog>() {
			public SkinDialog run() {
				try {
					return new SkinDialog(skin, app, templateName, modal, dimension);
				} catch (Exception ex) {}
				return null;
			}
		});
	} // createSkinDialog


	public Skin getSkin() {
		return skin;
	} // getSkin


	/**
	 * Removes pane through the frame's content pane, with isSkinTemplate fixed to true; the
	 * three-argument overload lets the caller choose. The result is whatever removeChild reports.
	 */
	public boolean removeChildTemplate(SkinFrame frame, JPanel pane){
		return frame.getSkinContentPane().removeChild(pane, true);
	} // removeChildTemplate


	public boolean removeChildTemplate(SkinFrame frame, JPanel pane, boolean isSkinTemplate){
		return frame.getSkinContentPane().removeChild(pane, isSkinTemplate);
	} // removeChildTemplate


	/**
	 * Adds the named child template under parent through the frame's content pane, inside
	 * doPrivileged, and returns addChild's result. Any exception, not only a skin error, becomes
	 * false. The inner brace block only encloses the return statement.
	 */
	public boolean addChildTemplate(final SkinFrame frame, final ApplicationCallback app, 
			final String template, final JPanel parent, final int unique){
		{
			return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
				public Boolean run() {
					try {
						return frame.getSkinContentPane().addChild(template, app, parent, unique);
					} catch (Exception se) {
						return false;
					}
				}
			});
		}
	} // addChildTemplate


	/**
	 * Calls resetState on each direct sub-element that is an InstanceMenuItem or InstanceMenu and
	 * ignores every other element type. This loop does not itself descend into submenus.
	 */
	public static void resetPopup(JPopupMenu menu){
		MenuElement[] child = menu.getSubElements();
		for(int i=0;i<child.length;i++){
			if (child[i] instanceof InstanceMenuItem){
				InstanceMenuItem menuItem = (InstanceMenuItem)child[i];
				menuItem.resetState();
			}else if (child[i] instanceof InstanceMenu){
				InstanceMenu menuItem = (InstanceMenu)child[i];
				menuItem.resetState();
			}
		}
	} // resetPopup


	/**
	 * Reads the skin's skinMenu field directly, so the result reflects whatever is stored there at
	 * call time.
	 */
	public SkinMenu getSkinMenu() {
		return skin.skinMenu;
	} // getSkinMenu


	/**
	 * The file-dialog helpers pass every argument unchanged to the skin's bridge and return its
	 * result.
	 */
	public String getSaveFileName(int parent, JFrame frame, String title, String defaultPath, 
			String defaultFileName, String[] extensions, int defaultExtension) {
		return skin.getBridge().getSaveFileName(parent, frame, title, 
				defaultPath, defaultFileName, extensions, defaultExtension);
	}


	public String[] getOpenFileName(int parent, JFrame frame, String title, String defaultPath, 
			String defaultFileName, String[] extensions, 
			int defaultExtension, boolean multiSelect, boolean selectDirectory) {
		return skin.getBridge().getOpenFileName(parent, frame, title, defaultPath, 
				defaultFileName, extensions, defaultExtension, multiSelect, selectDirectory);
	} // getOpenFileName


	public String browseForFolder(int parent, JFrame frame, String title, String defaultPath) {
			return skin.getBridge().browseForFolder(parent, frame, title, defaultPath);		
	} // browseForFolder


	/**************************************************************************
	 * Creates an ImageIcon from image bytes, a URL, a file name or an Image.
	 * 
	 * @param dataObject is the source of the image.
	 */
	public static ImageIcon createImageIcon(final Object dataObject){
		// Dispatches on the argument's type. null gives an empty ImageIcon. Byte arrays go through
		// Skin.findImage rather than the ImageIcon constructor. A URL is loaded from that
		// location, a String is treated by ImageIcon as a file name, and an Image is wrapped. Any
		// other type, or any exception, yields null.
		return AccessController.doPrivileged(new PrivilegedAction<ImageIcon>(){
			public ImageIcon run(){
			    try {
			        if (dataObject == null){
			            return new ImageIcon();
			        }
			        if(dataObject instanceof byte[]){
			            return Skin.findImage((byte[])dataObject);
			        }
			        if (dataObject instanceof URL){
			            return new ImageIcon((URL)dataObject);
			        }
			        if (dataObject instanceof String){
			            return new ImageIcon((String)dataObject);
			        }
			        if (dataObject instanceof Image){
			            return new ImageIcon((Image)dataObject);
			        }
			    } catch (Exception e){}
			    return null;
			}
		});
	}


	/**
	 * Also sets the icon description. Unlike the static version, a null argument matches no branch
	 * and returns null, and byte arrays are decoded by ImageIcon directly instead of through
	 * Skin.findImage.
	 */
	public ImageIcon createImageIcon(final Object dataObject, final String description){
		return AccessController.doPrivileged(new PrivilegedAction<ImageIcon>(){
			public ImageIcon run(){
			    try {
			        if(dataObject instanceof byte[]){
			            return new ImageIcon((byte[])dataObject, description);
			        }
			        if (dataObject instanceof URL){
			            return new ImageIcon((URL)dataObject, description);
			        }
			        if (dataObject instanceof String){
			            return new ImageIcon((String)dataObject, description);
			        }
			        if (dataObject instanceof Image){
			            return new ImageIcon((Image)dataObject, description);
			        }
			    } catch (Exception e){}
			    return null;
			}
		});
	}


	/**
	 * Runs synchronously on the calling thread, setting bounds, repainting and sleeping between
	 * steps, so it returns only after the last step. Increments are spread over steps - 1
	 * intervals, so step 0 is the start and the last step is exactly targetBounds. For example,
	 * start x 0, target x 90 and 4 steps give stepX 30, so x goes 0, 30, 60, 90. With one step,
	 * the only iteration is the last one, so the division by zero in the increments never reaches
	 * a rectangle.
	 */
	public void animateComponentBounds(AnimateComponentListener listener,
			JComponent component, Rectangle targetBounds, int duration, int steps) {
		SkinFrame skinFrame = SkinWindow.getSkinFrame(component);
		// Target time per step; for example, duration 400 with 4 steps gives 100 ms.
		int stepDelay = (int)((double)duration / steps);
		Rectangle startBounds = component.getBounds();
		// lastBounds starts as a copy of the start bounds, so the first repaint also covers the
		// component's original position.
		Rectangle lastBounds = new Rectangle(startBounds);
		double stepX = (targetBounds.x - startBounds.x) / (steps - 1.0);
		double stepY = (targetBounds.y - startBounds.y) / (steps - 1.0);
		double stepW = (targetBounds.width - startBounds.width) / (steps - 1.0);
		double stepH = (targetBounds.height - startBounds.height) / (steps - 1.0);
		long startTime = System.currentTimeMillis();

		for (int i = 0; i < steps; i++) {
			Rectangle current;
			if (i == steps - 1) {
				 current = targetBounds;
			} else {
				// Each intermediate rectangle is rebuilt from the start bounds rather than from
				// the previous step, so truncation to int does not build up across steps.
				current = new Rectangle(startBounds);
				current.x += (int)(stepX * i);
				current.y += (int)(stepY * i);
				current.width += (int)(stepW * i);
				current.height += (int)(stepH * i);
			}
			component.setBounds(current);
			boolean clear = true;
			if (listener != null) {
				// The listener can suppress the repaint by returning false; with no listener the
				// frame is always repainted.
				clear = listener.animationPerformed(new AnimateComponentEvent(skinFrame, component, current));
			}
			if (clear) {
				// Repainting the union of the old and new rectangles redraws both the area the
				// component left and the area it now covers. paintImmediately makes the change
				// visible before the sleep.
				skinFrame.getSkinContentPane().paintImmediately(current.union(lastBounds));
			}
			lastBounds = current;

			// Delays are measured from the start time, not per step, so time spent painting is
			// absorbed. Step i aims to end stepDelay * (i + 1) ms after the start, and the sleep
			// is skipped when under 10 ms remain.
			long stopDelay = stepDelay * (i + 1) - (System.currentTimeMillis() - startTime);
			if (stopDelay < 10) {
				continue;
			}
			try {
				Thread.currentThread().sleep(stopDelay);
			} catch (InterruptedException e) {
				// Nothing to do really.
			}
		}
	}


	/**
	 * Listener half of the frame animation. Each step run by stepAnimation reports here. While
	 * currentStep is below stepCount, the next step is queued with invokeLater so other events run
	 * between steps. After the last step the frame gets focus. Always returns true.
	 */
	public boolean animationPerformed(AnimateComponentEvent event) {
		final AnimateFrame animation = event.getAnimateFrame();
		if (animation.currentStep < animation.stepCount) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					stepAnimation(animation);
				}
			});
		} else {
			// Only SkinDialog and SkinApplication frames get a focus request; any other SkinFrame
			// is left as it is.
			if (animation.skinFrame instanceof SkinDialog) {
				((SkinDialog)animation.skinFrame).requestFocusInWindow();
			} else if (animation.skinFrame instanceof SkinApplication) {
				((SkinApplication)animation.skinFrame).requestFocusInWindow();
			}
		}
		return true;
	}

	
	/**
	 * Shows or hides only SkinDialog and SkinApplication frames; any other SkinFrame is unchanged.
	 */
	private void setFrameVisible(SkinFrame frame, boolean isVisible) {
		if (frame instanceof SkinDialog) {
			((SkinDialog)frame).setVisible(isVisible);
		} else if (frame instanceof SkinApplication){
			((SkinApplication)frame).setVisible(isVisible);
		}
	}

	/**
	 * With animate false, the frame jumps to targetBounds and is shown at once. Otherwise the
	 * frame is shown first, and the first step is queued on the event queue, so this method
	 * returns immediately. This utility, an AnimateComponentListener, is handed to the
	 * AnimateFrame together with the bounds, step count and duration.
	 */
	public void animateFrameBounds(SkinFrame skinFrame, Rectangle startBounds,
			Rectangle targetBounds, int duration, int steps, boolean animate) {
		
		SkinApplication application = null;
		SkinDialog skinDialog= null;
		if (skinFrame instanceof SkinDialog) {
			skinDialog = (SkinDialog)skinFrame;
		} else if (skinFrame instanceof SkinApplication){
			application = (SkinApplication)skinFrame;
		}
		if (!animate) {
			if (skinDialog != null) {
				skinDialog.setBounds(targetBounds);
			} else if (application != null) {
				application.setBounds(targetBounds);
			}
			setFrameVisible(skinFrame, true);
			return;
		}

		final AnimateFrame animation = new AnimateFrame(this,
				skinFrame, startBounds, targetBounds, steps, duration);
		setFrameVisible(skinFrame, true);				

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					stepAnimation(animation);
				}
			});
	} // animateFrameBounds

	/**
	 * Runs one step of a frame animation. currentStep counts from 0 up to stepCount, and the step
	 * with currentStep == stepCount - 1 snaps to targetBounds. The listener is notified after
	 * currentStep is incremented, so it sees the count of steps already done.
	 */
	private void stepAnimation(AnimateFrame animation) {
		// The concrete frame type is resolved once so that setBounds can be called on whichever
		// class it is.
		SkinApplication application = null;
		SkinDialog skinDialog= null;
		if (animation.skinFrame instanceof SkinDialog) {
			skinDialog = (SkinDialog)animation.skinFrame;
		} else if (animation.skinFrame instanceof SkinApplication){
			application = (SkinApplication)animation.skinFrame;
		}
		// Unlike animateComponentBounds, the increments divide by stepCount, not stepCount - 1,
		// and the final step snaps to the target. For example, bounds x 0, target x 100 and 4
		// steps give stepX 25, so x goes 0, 25, 50 and then 100.
		int stepDelay = (int)((double)animation.duration / animation.stepCount);
		double stepX = (animation.targetBounds.x - animation.bounds.x) / animation.stepCount;
		double stepY = (animation.targetBounds.y - animation.bounds.y) / animation.stepCount;
		double stepW = (animation.targetBounds.width - animation.bounds.width) / animation.stepCount;
		double stepH = (animation.targetBounds.height - animation.bounds.height) / animation.stepCount;

		Rectangle current;
		// The first step only records startTime and runs at once. Each later step sleeps until
		// stepDelay * (currentStep + 1) ms after that start and skips waits under 10 ms. Every
		// call arrives through an invokeLater task, so this sleep holds the event dispatch thread
		// for its duration.
		if (animation.currentStep == 0) {
			animation.startTime = System.currentTimeMillis();
		} else {
			long stopDelay = stepDelay * (animation.currentStep + 1) - (System.currentTimeMillis() - animation.startTime);
			if (stopDelay >= 10) {
				try {
					Thread.currentThread().sleep(stopDelay);
				} catch (InterruptedException e) {
					// Nothing to do really.
				}
			}
		}
		if (animation.currentStep == animation.stepCount - 1) {
			 current = animation.targetBounds;
		} else {
			// Intermediate rectangles are rebuilt from the starting bounds, so int truncation does
			// not accumulate from one step to the next.
			current = new Rectangle(animation.bounds);
			current.x += (int)(stepX * animation.currentStep);
			current.y += (int)(stepY * animation.currentStep);
			current.width += (int)(stepW * animation.currentStep);
			current.height += (int)(stepH * animation.currentStep);
		}
		if (application != null) {
			application.setBounds(current);
		} else if (current != null && skinDialog != null) {
			skinDialog.setBounds(current);
		}
		animation.currentStep++;
		// With no listener, nothing here queues a further step, so the animation stops after this
		// one.
		if (animation.listener != null) {
			animation.listener.animationPerformed(new AnimateComponentEvent(animation));
		}
	} // stepAnimation
}
