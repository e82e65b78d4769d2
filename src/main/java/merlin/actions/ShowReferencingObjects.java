package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.ShowObjectsDlg;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class ShowReferencingObjects extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new ShowReferencingObjects(), Intl.intl("Show Referencing Objects..."));
	
	public ShowReferencingObjects()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}
	
	
	/**
	 * Returns the set of objects which reference the objects selected in the specified md.
	 * @param md						The md to return selected objects for.
	 * @return							A set containing all the objects which reference the
	 * 									objects selected in the specified md.
	 */
	public static Set<IMerlinObj> getReferencing(MerlinData md)
	{
		// A set, so a source reached through several links or targets is listed once.
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		
		// Only references in the active scenario are examined. The first predicate admits every
		// object and the second restricts the search to selected objects.
		Dependencies.getObjReferences(
			md,
			MerlinDepSnapshot.ACTIVE_SCENARIO, 
			Predicates.alwaysTrue(),
			obj -> md.selection.isSelected(obj),
			(src, link, target) ->
			{
				// A null link or a CONTAINED_BY link is not a reference, so a container is never
				// listed just for holding a selected object. The source's entry point can also
				// keep it out of the list.
				if (link != null
					&& link != DLink.CONTAINED_BY
					&& EntryPointFactory.get(src).canShowInReferencingLists(md, src))
				{
					referencing.add(src);
				}
			});

		return referencing;
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Set<IMerlinObj> referencing = getReferencing(md);
		
		ShowObjectsDlg dlg = new ShowObjectsDlg(app.getActiveFrame(), md, Intl.intl("Show Referencing Objects"), Intl.intl("Select Referencing Objects"), true, true, referencing);
		dlg.doModeless();
	}
	
	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		setEnabled(!md.selection.isDeepEmpty(IMerlinObj.class));
	}

}
