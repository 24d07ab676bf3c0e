/*
 * A name with its properties map; as a data class, two records with equal contents compare equal.
 */
package records

data class LabeledData(val name: String?, val properties: Map<*, *>)
