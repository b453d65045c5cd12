// Stand-in of the host platform: the data entities a conversion built, found by their entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class ExtendedDataEntitySet {

    private final List<ExtendedDataEntity> entities = new ArrayList<>();

    public void add(ExtendedDataEntity entity) {
        entities.add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.stream().filter(e -> entityKey.equals(e.getDataEntity().getDataEntityType().getName()))
                .toArray(ExtendedDataEntity[]::new);
    }
}
