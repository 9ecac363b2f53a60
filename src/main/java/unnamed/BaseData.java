/*
 * Empty base class that AlgorithmData extends; it adds no fields or behaviour.
 */
package unnamed;

public class BaseData {
}
