/*
 * Data types for a dependency graph of components. Each DependencyNode wraps a component and links
 * both to the nodes it needs and to the nodes that need it, and DependencyKey separates a type
 * wanted alone from the set of that type.
 */
package unnamed

/** A component: the types it provides, kind 0 for a single-value provider, and its dependencies. */
data class ComponentInfo(val provides: List<Class<*>>, val kind: Int, val dependencies: List<Dependency>)

/** Injection 0 is a direct one; cardinality 2 asks for the set of all providers. */
data class Dependency(val target: Class<*>, val injection: Int, val cardinality: Int)

data class DependencyKey(val type: Class<*>, val isSet: Boolean)

class DependencyNode(val component: ComponentInfo) {
    val dependencies = HashSet<DependencyNode>()

    val dependents = HashSet<DependencyNode>()
}

class DependencyCycleException(message: String) : RuntimeException(message)
