package unnamed;

/**
 * Сцена: хранит список сущностей и обновляет их.
 */
public final class EntityScene extends LoaderBase {

    private ObjectList entities;

    public final int init() {
        this.entities = new ObjectList();
        return 0;
    }

    public final int update() {
        // The size is read once, so entities added during this pass are not updated until the next
        // one. Null entries are skipped.
        int l = this.entities.size;
        for (int i = 0; i < l; i++) {
            Entity obj;

            if ((obj = (Entity) this.entities.get(i)) != null) {
                obj.update();
            }
        }
        return 0;
    }

    /**
     * Код добавления объекта в сцену
     *
     * @param e добавляемая сущность
     * @return 0
     */
    public final int add(Entity e) {
        this.entities.add(e);
        return 0;
    }

}
