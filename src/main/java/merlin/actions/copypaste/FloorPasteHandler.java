/*
 * Pastes floor geometry: each egress component under the pasted object is moved by the hint
 * transform, and then transformed rooms are subtracted against the model. Hints come from the
 * geometry paste helper. Each pasted component is reported to the caller as itself or, if
 * subtraction split it, as each room it split into.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.TransformAction;
import merlin.builders.NewCompUtil;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;

public class FloorPasteHandler implements PasteHandler {
	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
		return FloorComposite.class.getName().equals(mdRootClassName);
	}

	@Override
	public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj) {
		return CopyPasteUtil.getGeomPasteHints(md, pasteObj);
	}

	// transforms the pasted geometry, subtracts transformed rooms and reports the resulting objects
	private void transformPasteObjs(
		MerlinApp app, MerlinData md, Collection<? extends IEgressComp> geomObjs,
		Consumer<? super IDomainObject> allPastedObjs, TransformInfo xform
	) {
		// An identity set in insertion order, so distinct rooms that compare equal are all kept,
		// and subtraction sees them in the order they were transformed.
		Set<EgressRoom> subtractors = new LinkedIdentityHashSet<>();
		for (IMerlinGeomSrc obj : TransformAction.getGeom(md, geomObjs)) {
			obj.transform(xform);
			if (obj instanceof EgressRoom room)
				subtractors.add(room);
		}

		// Called after the transform loop, so the components are added in their moved positions.
		NewCompUtil.addEgressComps(md, false, geomObjs);

		// Options are derived from the same transform that moved the geometry.
		int subtractOptions = TransformAction.getSubtractOptions(xform);
		List<EgressRoom> toClean = new ArrayList<>();
		Map<EgressRoom, List<EgressRoom>> separatedRooms = new IdentityHashMap<>();
		SubtractAction.subtract(
			app, md, subtractOptions, (t) -> toClean.add(t),
			(inputRoom, resultingRoom) -> {
				if (subtractors.contains(inputRoom)) {
					separatedRooms.computeIfAbsent(inputRoom, r -> new ArrayList<>()).add(resultingRoom);
				}
			},
			subtractors
		);
		// Cleanup runs once, on every room the subtraction handed to the first callback.
		EgressRoom.cleanup(md, toClean);

		// Lookup is by identity. For example, a pasted room split into two rooms reports those two
		// rooms in its place, while an unsplit component reports itself.
		for (IEgressComp comp : geomObjs) {
			List<EgressRoom> separated = separatedRooms.get(comp);
			if (separated == null) {
				allPastedObjs.accept(comp);
			} else {
				separated.forEach(allPastedObjs);
			}
		}
	}

	@Override
	public void pasteApply(
		MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj, IDomainObject pasteObj,
		String mdRootClassName, PasteHints hints, Consumer<? super IDomainObject> allPastedObjs,
		IDomainObject pasteLoc, Consumer<? super Warning> warnings
	) {
		// The paste location and the predicate are not used; the pasted components are taken from
		// the pasted object's own tree.
		Collection<IEgressComp> geomObjs = MerlinUtil.flatten(Collections.singleton(pasteObj), IEgressComp.class);
		TransformInfo xform = hints.geomTransform;
		transformPasteObjs(app, md, geomObjs, allPastedObjs, xform);
	}

}
