package merlin.actions.copypaste;

import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/** Puts copied objects of some model roots into the model. */
public interface PasteHandler {
  /** @param mdRootClassName the class name of the model root that obj was copied from */
  boolean isHandlerFor(IDomainObject obj, String mdRootClassName);

  /** How pasteObj is to be placed; read before the model is changed. */
  PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj);

  /**
   * Puts pasteObj into the model, under the write lock and inside the open undo step.
   *
   * @param isPasteObj whether an object is one of the objects pasted together
   * @param allPastedObjs told of each object that the paste adds
   * @param pasteLoc the group that the object goes into
   */
  void pasteApply(
    MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj, IDomainObject pasteObj,
    String mdRootClassName, PasteHints hints, Consumer<? super IDomainObject> allPastedObjs,
    IDomainObject pasteLoc, Consumer<? super Warning> warnings
  );
}
