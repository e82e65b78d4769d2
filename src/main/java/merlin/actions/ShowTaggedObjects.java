/*
 * Menu action that, while any Tag is selected, shows a reused options dialog loaded with the
 * selected tags and then, on OK, either replaces the selection with the matching compartment
 * elements or lists them in a modeless dialog. The options dialog finds candidate objects and each
 * object's tags through a callback built from md, so the matching runs against the live model. The
 * action observes selection changes and re-checks its enabled state on each one.
 */
package merlin.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.tag.Tag;
import merlin.gui.ShowObjectsDlg;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.dialogs.ShowTaggedObjsDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class ShowTaggedObjects extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new ShowTaggedObjects(), Intl.intl("Show Tagged Objects..."));
	
	/**
	 * Created lazily on the first run and kept afterwards, so the same dialog instance, with
	 * whatever options it holds, is shown on later runs.
	 */
	private ShowTaggedObjsDialog d_optionsDlg = null;
	
	public ShowTaggedObjects()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		if(d_optionsDlg == null)
			d_optionsDlg = new ShowTaggedObjsDialog(app.getActiveFrame());
		
		IFilteredCollection<Tag> tags = md.selection.flatten(Tag.class);
		d_optionsDlg.setTags(tags, NamedMerlinObj::getName);
		// Any result other than OK, such as a cancel, leaves the selection untouched.
		if( d_optionsDlg.doModal() != ShowTaggedObjsDialog.OK )
			return;
		
		// The same callback and tag collection given to the dialog decide which objects match,
		// using the combine options chosen in the dialog.
		Set<ICompElement> objs = d_optionsDlg.getTaggedObjs(getDialogCallback(md), tags);
		
		switch(d_optionsDlg.getShowMode())
		{
			case SELECT:
				// The write lock spans the whole undo block, so clearing and reselecting happen as
				// one locked, undoable step.
				try(MerlinData.WriteLock lock = md.lockWrite())
				{
					Undo.begin(Intl.intl("Select Tagged Objects"));
					// Recording the old selection before it is cleared lets a single undo bring it
					// back.
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.clear();
					md.selection.selectAll(objs);
					Undo.end(md);
				}
				break;
				
			case LIST:
			{
				// The combine option's description becomes the prefix before the tag list in the
				// window title.
				String title = generateTitle(md, d_optionsDlg.getTagsCombine().desc);
				showTaggedObjects(app.getActiveFrame(), title, md, objs);
				break;
			}
		}
	}
	
	
	public static Set<? extends IMerlinObj> getObjsAny(MerlinData md, Set<Tag> tags)
	{
		return ShowTaggedObjsDialog.getObjsAny(getDialogCallback(md), tags);
	}

	
	public static void showTaggedObjects(Window parent, String title, MerlinData md, Collection<? extends IMerlinObj> objs)
	{
		ShowObjectsDlg dlg = new ShowObjectsDlg(parent, md, title, Intl.intl("Select Tagged Objects"), true, true, objs);
		dlg.doModeless();
	}
	private String generateTitle(MerlinData md, String prefix)
	{
		// Names are gathered into a set, so two selected tags with the same name appear once; the
		// set gives no fixed order.
		Set<String> tags = md.selection.flatten(Tag.class).stream().map(tag -> tag.getName()).collect(Collectors.toSet());
		String joinedTags = StringTagsUtil.format(tags);
		return String.format(Intl.intl("Tagged Objects: %1$s %2$s"), prefix, joinedTags);
	}
	
	
	
	public static ShowTaggedObjsDialog.ICallback<ICompElement, Tag> getDialogCallback(MerlinData md)
	{
		return new ShowTaggedObjsDialog.ICallback<ICompElement, Tag>()
		{

			@Override
			public Collection<? extends ICompElement> getAllTaggable()
			{
				IFilteredCollection<ICompElement> compObjs = theUtil.filter(md.getChildren(), ICompElement.class);
				// Candidates start from the direct children of md that are ICompElement, flattened
				// by CompElementActions against the TAGS property.
				return CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, compObjs);
			}

			@Override
			public Set<? extends Tag> getTags(ICompElement obj)
			{
				// An object with no TAGS value yields an empty set rather than null, so it simply
				// matches no tag.
				return obj.getProp(MerlinData.TAGS).orElse(Collections.emptySet());
			}
		
		};
		
	}
	
	
	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		// Enabled only while a Tag appears somewhere in the selection, including nested
		// selections.
		setEnabled(!md.selection.isDeepEmpty(Tag.class));
	}
}
