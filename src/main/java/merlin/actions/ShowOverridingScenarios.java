package merlin.actions;

import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.gui.ShowObjectsDlg;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ShowOverridingScenarios extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new ShowOverridingScenarios(), Intl.intl("Show Customizing Scenarios...,Show a list of scenarios where properties of the selected objects are customized.,Show a list of scenarios where properties of the selected objects are customized."));
	
	public ShowOverridingScenarios()
	{
		// Selection changes of any IMerlinObj re-run update(), and the direct call sets the
		// enabled state before the first selection event arrives.
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}
	
	/**
	 * Returns the set of {@link Scenario} objects which customize objects selected in
	 * the specified md.
	 * @param md				The md to return overriding objects for.
	 * @return					The set of {@link Scenario} objects which customize objects selected in
	 * 							the specified md.
	 */
	public static Set<Scenario> getOverriding(MerlinData md)
	{
		// Default scenarios are never listed. A scenario is included when at least one of its
		// customized objects is currently selected. The result is unordered and is empty when
		// nothing matches.
		return md.scenarios.flatten(Scenario.class)
			.stream()
			.filter(scenario -> !scenario.isDefault())
			.filter(scenario -> scenario.getCustomizedObjects()
					.stream()
					.anyMatch(obj -> md.selection.isSelected(obj)))
			.collect(Collectors.toSet());
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Set<Scenario> overriding = getOverriding(md);
		
		ShowObjectsDlg dlg = new ShowObjectsDlg(app.getActiveFrame(), md, Intl.intl("Show Customizing Scenarios"), "", false, true, overriding);
		dlg.doModeless();
	}
	
	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		// Enabled only while the selection holds some IMerlinObj, nested ones included.
		setEnabled(!md.selection.isDeepEmpty(IMerlinObj.class));
	}

}
