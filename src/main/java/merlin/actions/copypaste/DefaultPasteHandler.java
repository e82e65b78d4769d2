/*
 * Pastes an object into the paste location after giving it a free name, and renames some of its
 * descendants too. Which object types this handler serves is fixed by the root class passed in at
 * construction. Names already in use are gathered lazily and cached per type, and the cached sets
 * are reused for the pasted object and all of its descendants. Renaming is done here, so the final
 * insert is called with no name generator.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class DefaultPasteHandler implements PasteHandler {
	/**
	 * Only its class name is compared, against the root class name given to isHandlerFor.
	 */
	public final Class<?> rootType;
	public final CopyPasteUtil.INameGenerator generateName;
	/**
	 * Types whose names must be free across the whole default root, not just among siblings at the
	 * paste location.
	 */
	public final Set<Class<?>> uniqueNameTypes;

	public DefaultPasteHandler(Class<?> rootType) {
		// No types need names free across the whole root, and the default generator is used.
		this(rootType, Collections.emptySet(), CopyPasteUtil.DEFAULT_NAME_GEN);
	}

	public DefaultPasteHandler(Class<?> rootType, Set<Class<?>> uniqueNameTypes, CopyPasteUtil.INameGenerator nameGen) {
		this.rootType = rootType;
		this.uniqueNameTypes = uniqueNameTypes;
		this.generateName = nameGen;
	}

	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
		return rootType.getName().equals(mdRootClassName);
	}

	@Override
	public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj) {
		// No hints: this handler never transforms geometry.
		return new PasteHints();
	}

	@Override
	public void pasteApply(
		MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj, IDomainObject pasteObj,
		String mdRootClassName, PasteHints hints, Consumer<? super IDomainObject> allPastedObjs,
		IDomainObject pasteLoc, Consumer<? super Warning> warnings
	) {
		Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteObj, mdRootClassName);

		// The paste location must be a composite; any other object fails this cast with a
		// ClassCastException.
		Composite<ICompElement> insertRoot = (Composite<ICompElement>) pasteLoc;
		// note that we only make the inUseNames sets if we need to
		Map<Class<?>, Set<String>> inUseNames = new HashMap<>();
		// The pasted object is always renamed; a descendant is renamed only if it matches a
		// unique-name type.
		BiConsumer<? super IDomainObject, Boolean> testRename = (obj, forceRename) -> {
			// only the first matching unique-name type is used
			var renameSibType = uniqueNameTypes.stream().filter(c -> c.isAssignableFrom(obj.getClass()))
				.findFirst().orElse(null);
			if (renameSibType == null && !forceRename)
				return;
			// A null key, used for a forced rename with no matching type, caches only the INamed
			// direct members of the paste location. A type key caches every INamed instance of
			// that type found anywhere under the default root. HashMap allows the null key.
			var inUse = inUseNames.computeIfAbsent(
				renameSibType, (t) -> {
					Collection<INamed> nameSibs;
					if (t == null) {
						nameSibs = insertRoot.getMembers(INamed.class);
					} else {
						nameSibs = defaultRoot.flatten(INamed.class, t::isInstance);
					}
					return CopyPasteUtil.getInUseNames(nameSibs);
				}
			);
			CopyPasteUtil.renamePasteObj(obj, inUse, generateName);
		};
		testRename.accept(pasteObj, true);
		// The filter drops the pasted object itself, so it is not checked a second time as a
		// non-forced descendant.
		for (IDomainObject descendant : MerlinUtil.flatten(Collections.singleton(pasteObj), IDomainObject.class, o -> o != pasteObj)) {
			testRename.accept(descendant, false);
		}

		// The null name generator keeps the insert from renaming objects already renamed above.
		CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, hints, allPastedObjs, insertRoot, -1, null);
	}

}
