/*
 * Stand-in for a property of the platform's entity metadata: here only its name.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
