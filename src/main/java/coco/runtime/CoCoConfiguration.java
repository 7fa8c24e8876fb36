/*
 * Global settings read by the runtime: list concretization mode, an abstract-node cap, debug and
 * statistics flags, and per-kind switches for map, list and set optimization.
 */
package coco.runtime;

public class CoCoConfiguration {
  /**
   * Concretization mode for lists; one of the DomainConstant.LIST_MODE_* values.
   */
  public static int LIST_CONCRETIZATION_MODE = DomainConstant.LIST_MODE_CONCRETIZE_ALL;
  
  public static final int LIST_MAX_NUM_ABSTRACT_NODE = 5;
  
  public static final boolean SET_DEBUGGING_MODE = false;
  
  public static boolean LIST_DEBUGGING_MODE = false;
  
  public static boolean STAT_ENABLED = false;
  
  public static boolean ENABLE_MAP_OPT = false;
  public static boolean ENABLE_ARRAYLIST_OPT = true;
  public static boolean ENABLE_LINKEDLIST_OPT = true;
  public static boolean ENABLE_SET_OPT = false;
}
