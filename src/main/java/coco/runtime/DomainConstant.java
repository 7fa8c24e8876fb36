package coco.runtime;

/**
 * DomainConstants represent integers that can be used to denote
 * an object type or that will be used for customization of a 
 * transformation.
 */
public class DomainConstant {
  /**
   * Container IDs below (lists 0, 1, 2, 7; maps 3, 4; sets 5, 6) are distinct across all kinds, 8
   * in total. One int can therefore name any container.
   */
  public static final int DOMAIN_TYPE_INDEX = 0;
  
  public static final int DOMAIN_TYPE_HASHCODE = 1;
  
  
  
  
  public static final int DOMAIN_TOTAL_CONTAINERS = 8;
  
  public static final int DOMAIN_TOTAL_MAPS = 2;
  
  public static final int DOMAIN_TOTAL_LISTS = 4;
  
  public static final int DOMAIN_TOTAL_SETS = 2;
  
  public static final int LIST_ARRAY_LIST = 0;
  
  public static final int LIST_LINKED_LIST = 1;
  
  public static final int LIST_SINGLETON_LIST = 2;
  
  public static final int LIST_HASH_ARRAY_LIST = 7;
  
  public static final int LIST_MODE_CONCRETIZE_ALL = 0;
  
  public static final int LIST_MODE_SPLIT_AND_CONCRETIZE = 1;
  
  
  
  /**
   * needToSwitch counts calls up to this value and decides on the next call, so a decision
   * normally comes every 51st profiled call.
   */
  public static final int PROFILING_SAMPLING_RATE = 50;
  
  /**
   * If greater than the threshold% element from its total
   * operation switch to ArrayList!
   */
  public static final double LIST_PROFILING_GET_THRESHOLD = 0;
  
  /**
   * If greater than the threshold% element from its total
   * operation switch to HashArrayList!
   */
  public static final double LIST_PROFILING_CONTAINS_THRESHOLD = 0.20;
  
  /**
   * A list must be larger than this before profiling decides on a switch.
   */
  public static final int LIST_PROFILING_SIZE_THRESHOLD = 5;
  
  public static final double LIST_PROFILING_REMOVE_THRESHOLD = 0.30;
  
  public static final int LIST_PROFILING_SINGLETON_THRESHOLD = 2;
  
  /**
   * How many samples to collect before we decide to remove
   * the ComboList (if there isn't any better container).
   */
  public static final int PROFILING_DISCARD_COMBO_THRESHOLD = 5;  
  
  public static final int LIST_PROFILING_ARRAYLIST_SHRINK_THRESHOLD = 200;
  
  
  
  
  
  public static final int MAP_HASH_MAP = 3;
  
  public static final int MAP_ARRAY_MAP = 4;
  
  /**
   * If the size of the HashMap is less than this
   * and the HashMap.canSwitch() then switch!
   */
  public static final int MAP_PROFILING_SIZE_LOWER_THRESHOLD = 2;
  
  public static final int MAP_PROFILING_SIZE_UPPER_THRESHOLD = 5;
  
  public static final int MAP_PROFILING_SWITCH_THRESHOLD = 2;
  
  
  
  
  
  public static final int SET_HASH_SET = 5;
  
  public static final int SET_ARRAY_SET = 6;
  
  public static final int SET_PROFILING_SIZE_LOWER_THRESHOLD = 2;
  
  public static final int SET_PROFILING_SIZE_UPPER_THRESHOLD = 5;
  
  public static final int SET_PROFILING_SWITCH_THRESHOLD = 2;
}
