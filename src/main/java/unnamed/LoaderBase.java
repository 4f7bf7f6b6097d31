package unnamed;

/**
 * Base of scenes that hold and update a list of entities.
 */
public abstract class LoaderBase {
}
