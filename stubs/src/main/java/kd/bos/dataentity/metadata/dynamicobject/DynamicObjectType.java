/*
 * Stand-in for the platform's entity metadata. Entities need no schema here: a type names the
 * entity or entry and learns its properties from the values set on objects of that type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final Set<String> properties = ConcurrentHashMap.newKeySet();
    private final Set<String> collections = ConcurrentHashMap.newKeySet();
    private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public boolean hasProperty(String property) {
        return properties.contains(property);
    }

    public void addProperty(String property) {
        properties.add(property);
    }

    public boolean isCollection(String property) {
        return collections.contains(property);
    }

    public void markCollection(String property) {
        collections.add(property);
    }

    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }

    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (String property : properties) {
            list.add(() -> property);
        }
        return list;
    }
}
