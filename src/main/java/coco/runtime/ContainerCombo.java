package coco.runtime;

import org.vmmagic.pragma.Inline;

/**
 * ContainerCombo is an object holding container instances that implement
 * the interface of some specific container (e.g. List). Only one of them can
 * be the active one.
 * 
 */
public abstract class ContainerCombo {
  /**
   * Currently active container.
   */
  protected OptimizableCollection active;
  /**
   * Currently inactive container. There can be more than one inactive
   * containers.
   */
  protected OptimizableCollection[] inactive;
  /**
   * ID of currently active container.
   */
  protected int activeCollectionID = 0;
  
  /**
   * Set once any switch has happened. ListCombo reads it to choose between removing the combo and
   * only stopping profiling.
   */
  protected boolean switched;
  
  /**
   * Number of profiling samples taken without deciding on a switch.
   */
  protected int discardCount = 0;
  
  /**
   * Whether profiling should still be performed for this combo.
   */
  public boolean profilingNeeded = true;
  
  /**
   * profilingNeeded says whether decisions are still wanted. profilingEnabled is turned on by the
   * first profiled operation; both must hold for needToSwitch to decide.
   */
  public boolean profilingEnabled = false;

  /**
   * Static, so it holds the last target ID switched to by any combo, not this one.
   */
  public static int currentID = -1;
  
  public abstract OptimizableCollection getRuntimeCollection(int id);
  
  public OptimizableCollection getActiveCollection() {
    return this.active;
  }
  
  public int getActiveCollectionID() {
    return this.activeCollectionID;
  }
  
  public OptimizableCollection[] getInactiveCollections() {
    return this.inactive;
  }
  
  /**
   * Makes the container with the given ID the active one and puts the
   * previously active container into its inactive slot.
   * 
   * @param id
   */
  @Inline  
  public final void switchContainer(int id) {    
    switched = true;
    currentID = id;
    
    discardCount = 0;
    
    if (CoCoConfiguration.STAT_ENABLED) {
      Statistics.v().incNumSwitches(this.activeCollectionID, id);
    }
    
    if (CoCoConfiguration.LIST_DEBUGGING_MODE)
      System.err.println("switch from " + this.activeCollectionID + " to " + id);
    
    this.activeCollectionID = id;
    OptimizableCollection oldActive = active;
    OptimizableCollection newActive = getRuntimeCollection(id);
    
    if (newActive != null) {
      newActive.setActive(newActive);
    }
    
    // The old active is told about the new container before the field is overwritten, while it is
    // still reachable. If getRuntimeCollection returned null, active keeps the old container while
    // activeCollectionID already holds id.
    active.setActive(newActive);
    
    if (newActive != null) {
      active = newActive;
    }      
    
    /** Swap inactive with active (inactive array holds the old active
     *  if new active is in inactive array).
     */
    if (inactive != null) {
      // The slot that held the new container receives the old one. If the new container was in no
      // slot, the old active is stored nowhere in inactive.
      for (int i = 0; i < inactive.length; i++)
        if (inactive[i] == newActive) {
          inactive[i] = oldActive;
          break;
        }
    }
  }
  
  @Inline
  public final void doProfiling(boolean enable) {
    if (profilingNeeded) {
      if (enable && !profilingEnabled)
        enableProfiling();

      if (profilingEnabled) {
        // -1 names no operation. The needToSwitch implementations shown never read their argument.
        int newID = needToSwitch(-1);
        
        if (newID != this.activeCollectionID)
          switchContainer(newID);
      }
    }
  }
  
  @Inline  
  protected final void enableProfiling() {
    this.profilingEnabled = true;
  }
  
  public abstract int getCollectionID(OptimizableCollection c); 
  
  public abstract int needToSwitch(int type);
}
