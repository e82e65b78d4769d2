/*
 * Pastes occupant-source objects into the paste location, always giving them new names. An
 * occupant source may have an egress component. If that component was not part of the same paste,
 * it is pasted as floor geometry with the same hints, so it moves by the same transform as the
 * source.
 */
package merlin.actions.copypaste;

import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class OccSourceObjPasteHandler implements PasteHandler {

	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
		return OccSourceObj.OccSourceComp.class.getName().equals(mdRootClassName);
	}

	@Override
	public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj) {
		// Geometry hints apply only when the pasted object is an occupant source that has a
		// component. Otherwise the hints are empty and no transform is applied.
		IEgressComp egressComp = getComponent(pasteObj);
		PasteHints h;
		if (egressComp != null) {
			h = CopyPasteUtil.getGeomPasteHints(md, pasteObj);
		} else {
			h = new PasteHints();
		}

		return h;
	}

	private IEgressComp getComponent(IDomainObject<MerlinData> pasteObj) {
		// Null for any object that is not an occupant source, and for an occupant source that has
		// no component.
		IEgressComp egressComp = null;
		if (pasteObj instanceof OccSourceObj oso) {
			egressComp = oso.getComponent();
		}
		return egressComp;
	}

	@Override
	public void pasteApply(
		MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj, IDomainObject pasteObj,
		String mdRootClassName, PasteHints hints, Consumer<? super IDomainObject> allPastedObjs,
		IDomainObject pasteLoc, Consumer<? super Warning> warnings
	) {
		Composite<ICompElement> insertRoot = (Composite<ICompElement>)pasteLoc;
		CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, hints, allPastedObjs, insertRoot, -1, CopyPasteUtil.DEFAULT_NAME_GEN);

		IEgressComp component = getComponent(pasteObj);
		// A component that is itself among the pasted objects is pasted on its own, so pasting it
		// here too would paste it twice.
		if (component != null && !isPasteObj.test(component)) {
			// try to paste component, but only if we didn't copy it (in which case it will get pasted separately)
			FloorPasteHandler componentHandler = new FloorPasteHandler();
			// The floor root class name is passed to match that handler, and the floor handler
			// does not use the paste location.
			componentHandler.pasteApply(md, app, isPasteObj, component, FloorComposite.class.getName(), hints, allPastedObjs, pasteLoc, warnings);
		}
	}

}
