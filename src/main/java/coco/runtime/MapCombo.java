/*
 * Pairs a HashMap and an ArrayMap under one combo and lets profiling move a very small HashMap to
 * ArrayMap. needToSwitch counts calls, and at each sample point tests the map's size and the
 * HashMap's canSwitch. A chosen switch clears profilingNeeded, and five sample points without one
 * stop profiling or remove the combo. equals and hashCode answer from whichever map is active.
 */
package coco.runtime;

import coco.util.ArrayMap;
import coco.util.HashMap;

import org.vmmagic.pragma.Inline;

public final class MapCombo extends ContainerCombo {
  /**
   * Calls since the last sample point. A sample point comes when it equals PROFILING_SAMPLING_RATE
   * (50), and it is reset to 0 there.
   */
  private int samplingCount = 0;

  private OptimizableMap hashMap;
  private OptimizableMap arrayMap;
  
  private int discardCount;
  private int hashSampleCount;
  private int count2;
  
  public boolean profilingNeeded = true;
  
  public MapCombo(OptimizableMap map) {
    discardCount = 0;
    hashSampleCount = 0;
    count2 = 0;
    
    this.active = map;
    
    if (CoCoConfiguration.STAT_ENABLED) {
      Statistics.v().incNumMaps();
    }

    // A HashMap start leaves arrayMap null until setupArrayMap runs. An ArrayMap start builds a
    // HashMap at once. inactive is never set here, so switchContainer skips its swap loop.
    if (map instanceof HashMap) {
      hashMap = map;
      this.activeCollectionID = DomainConstant.MAP_HASH_MAP;
    } else if (map instanceof ArrayMap) {
      arrayMap = map;
      activeCollectionID = DomainConstant.MAP_ARRAY_MAP;
      
      hashMap = new HashMap(this);
    } else
      throw new RuntimeException("Invalid Map ID");
  }

  @Inline
  private final void setupArrayMap() {
    this.arrayMap = new ArrayMap(this);
  }

  @Override
  @Inline
  public OptimizableCollection getRuntimeCollection(int conType) {  
    // Returns null for ArrayMap until it has been built.
    switch (conType) {    
    case DomainConstant.MAP_HASH_MAP :
      return hashMap;
    case DomainConstant.MAP_ARRAY_MAP :
      return arrayMap;
    default :
      throw new RuntimeException("Invalid map type");
    }
  }

  @Override
  @Inline
  public int getCollectionID(OptimizableCollection c) {
    if (c instanceof HashMap)
      return DomainConstant.MAP_HASH_MAP;
    else if (c instanceof ArrayMap)
      return DomainConstant.MAP_ARRAY_MAP;
    else
      throw new RuntimeException("Invalid map type");
  }
  
  @Override
  @Inline
  public int needToSwitch(int type) {
    Statistics.Timer timer = null;
    
    if (CoCoConfiguration.STAT_ENABLED) {
      timer = Statistics.v().getTimer("mapprofiling");
      timer.startTimer();
    }

    if (profilingEnabled && profilingNeeded) {
      if (samplingCount == DomainConstant.PROFILING_SAMPLING_RATE) {
        samplingCount = 0;
      
        // Only HashMap to ArrayMap is ever considered; an active ArrayMap just accumulates
        // discardCount. hashSampleCount rises once per sample point. The size test first runs at the
        // third sample point, when hashSampleCount has reached 2.
        if (this.activeCollectionID == DomainConstant.MAP_HASH_MAP) {
          if (hashSampleCount >= DomainConstant.MAP_PROFILING_SWITCH_THRESHOLD) {
            int size = size();
            
            // Switches only for a map of 0 or 1 entries (below 2) whose HashMap also reports
            // canSwitch. A map of size 1 qualifies; size 2 does not.
            if (size < DomainConstant.MAP_PROFILING_SIZE_LOWER_THRESHOLD && ((HashMap)hashMap).canSwitch()) {
              hashSampleCount = 0;
              
              if (arrayMap == null)
                setupArrayMap();
              
              profilingNeeded = false;

              if (CoCoConfiguration.STAT_ENABLED)
                timer.endTimerAndAccumulate();
              
              return DomainConstant.MAP_ARRAY_MAP;
            }
            // A failed size test still counts, so every later sample point retests.
            hashSampleCount++;
          } else 
            hashSampleCount++;
        }
        
        discardCount++;
      } else
        samplingCount++;

      // Tested on every profiled call, not only at sample points. It holds once five sample points
      // have passed without a switch.
      if (discardCount >= DomainConstant.PROFILING_DISCARD_COMBO_THRESHOLD) {
        /** Profiling was pretty much wasted in time and
         * in space so remove it.
         */
        if (active == hashMap)
          active.removeCombo(); // remove bad smelling combo
        else
          profilingNeeded = false;
      }
      
      if (CoCoConfiguration.STAT_ENABLED)
        timer.endTimerAndAccumulate();

      return activeCollectionID;
    }
    
    if (CoCoConfiguration.STAT_ENABLED)
      timer.endTimerAndAccumulate();
    
    return this.activeCollectionID;
  }
  
  @Inline
  private int size() {
    return ((OptimizableMap) active).size$CoCo();
  }

  /**
   * Answers as the active map does, through its $CoCo method: its public equals
   * comes back here.
   */
  @Override
  public boolean equals(Object o) {
    return ((OptimizableMap) active).equals$CoCo(o);
  }

  /**
   * Delegates to the active map in the same way as equals.
   */
  @Override
  public int hashCode() {
    return ((OptimizableMap) active).hashCode$CoCo();
  }

  @Inline
  public HashMap getHashMap() {
    return (HashMap) hashMap;
  }
  
  /**
   * Returns null when the combo started with a HashMap and has not yet switched.
   */
  @Inline
  public ArrayMap getArrayMap() {
    return (ArrayMap) arrayMap;
  }
}
