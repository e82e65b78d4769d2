/*
 * Pastes geometry, agent and occupant-source objects into the paste location with the hint
 * transform applied. Pasted objects get new names only when the paste location is an agent
 * composite.
 */
package merlin.actions.copypaste;

import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgentComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class GeomPasteHandler implements PasteHandler {

	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
		return GeomComposite.class.getName().equals(mdRootClassName) ||
			EgressAgentComp.class.getName().equals(mdRootClassName) ||
			OccSourceObj.OccSourceComp.class.getName().equals(mdRootClassName);
	}

	/**
	 * Only the agent composite gets names regenerated.
	 */
	public boolean shouldRename(String mdRootClassName) {
		return EgressAgentComp.class.getName().equals(mdRootClassName);
	}

	@Override
	public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj) {
		return CopyPasteUtil.getGeomPasteHints(md, pasteObj);
	}

	@Override
	public void pasteApply(
		MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj, IDomainObject pasteObj,
		String mdRootClassName, PasteHints hints, Consumer<? super IDomainObject> allPastedObjs,
		IDomainObject pasteLoc, Consumer<? super Warning> warnings
	) {
		Composite<ICompElement> insertRoot = (Composite<ICompElement>) pasteLoc;
		// The check uses the class name of the paste location, not the root class name that chose
		// this handler.
		boolean shouldRename = shouldRename(insertRoot.getClass().getName());
		// Passing null as the name generator leaves the names as they are.
		CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, hints, allPastedObjs, insertRoot, -1, shouldRename ? CopyPasteUtil.DEFAULT_NAME_GEN : null);
	}

}
