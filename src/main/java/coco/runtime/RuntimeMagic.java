package coco.runtime;

/**
 * Injected interface for CoCo subsystems to invoke.
 */
public class RuntimeMagic {

    /**
     * <em>Method invocation injected into client objects for creation on
     * container combo.</em>
     * 
     * <pre>
     * coco.runtime.RuntimeMagic.getContainerCombo()
     * </pre>
     */
    public static ContainerCombo getContainerCombo() {
        // Always returns null here. Only the call itself is injected into client objects.
        return null;
    }
}
