/*
 * Stand-in for a platform form view, in memory: a model over one DynamicObject, a map page cache,
 * a show parameter, and the list of controls refreshed through updateView (for tests to read).
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class StandInFormView implements IFormView {
    private final IDataModel model;
    private final IPageCache pageCache = new MapPageCache();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final List<String> updatedViews = new ArrayList<>();

    public StandInFormView(DynamicObject dataEntity) {
        this.model = new Model(dataEntity);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void updateView(String key) {
        // In this stub the key is only recorded, whereas the platform's view sends that control's
        // current value to the client page.
        updatedViews.add(key);
    }

    /** The keys passed to updateView, in call order. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    private static final class Model implements IDataModel {
        private final DynamicObject dataEntity;

        private Model(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
        }

        @Override
        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        @Override
        public DynamicObject getDataEntity(boolean includeEntry) {
            // The includeEntry flag is ignored in this stub, which returns the same object either
            // way, while the platform's model loads all entry rows when it is true.
            return dataEntity;
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryName) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }

        @Override
        public Object getValue(String name) {
            return dataEntity.get(name);
        }

        @Override
        public void setValue(String name, Object value) {
            dataEntity.set(name, value);
        }
    }

    private static final class MapPageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }
    }
}
