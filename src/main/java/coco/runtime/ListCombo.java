/*
 * Presents a java.util.List whose calls are forwarded to the active OptimizableList: an ArrayList,
 * a LinkedList, or a HashArrayList built only when first chosen. Profiled operations raise the
 * NUM_* counters and call needToSwitch. At sample points, needToSwitch compares the get and
 * contains shares and the list size, and may return another container ID. The caller runs
 * switchContainer before forwarding through the matching $CoCo method. Once a container is chosen,
 * or five sample points pass without one, profiling stops or the combo detaches itself through
 * removeCombo.
 */
package coco.runtime;

import coco.util.ArrayList;
import coco.util.HashArrayList;
import coco.util.LinkedList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.vmmagic.pragma.Inline;

/**
 * ListCombo combines several List containers into one list. Operations are
 * forwarded to the active container while profiling decides whether another
 * container should become active.
 * 
 */
public final class ListCombo extends ContainerCombo implements List {
  /**
   * Passed as the type argument to needToSwitch by the profiled operations.
   */
  private static final int OPER_ADD = 0;
  private static final int OPER_GET = 1;
  private static final int OPER_REMOVE = 2;
  private static final int OPER_CONTAINS = 3;

  /**
   * Candidates looked up by getRuntimeCollection. A null field means that container has not been
   * built for this combo; hashArrayList stays null until profiling first picks it.
   */
  private OptimizableList arrayList;
  private OptimizableList linkedList;
  private OptimizableList hashArrayList;
  
  /**
   * NUM_TOTAL is the denominator for the get and contains shares. For example, with NUM_TOTAL at
   * 100, a NUM_CONTAINS of 21 exceeds 0.20 * 100 and selects HashArrayList.
   */
  public int NUM_ADD = 0;
  public int NUM_GET = 0;
  public int NUM_REMOVE = 0;
  public int NUM_TOTAL = 0;
  public int NUM_CONTAINS = 0;
  
  /**
   * Sample points that ended without a switch. At PROFILING_DISCARD_COMBO_THRESHOLD (5),
   * needToSwitch gives up.
   */
  private int discardCount = 0;
  /**
   * Profiled calls since the last reset. needToSwitch takes a sample when it equals
   * PROFILING_SAMPLING_RATE (50).
   */
  private int count = 0;
  private int needToShrink_ArrayList= 0;
  private int singletonCount = 0;
  
  /**
   * 
   * @param list
   *          Specifies the active list!
   */
  public ListCombo(OptimizableList list) {
    this.active = list;

    // An ArrayList start gets an empty inactive array, so profiling can only move it to a
    // HashArrayList. A LinkedList start builds an ArrayList up front as its one inactive
    // container.
    if (list instanceof ArrayList) {
      if (CoCoConfiguration.STAT_ENABLED)
        Statistics.v().incNumArrayLists();
      
      this.arrayList = list;
      this.activeCollectionID = DomainConstant.LIST_ARRAY_LIST;
      
      this.linkedList = null;
      this.inactive = new OptimizableCollection[0];
    } else if (list instanceof LinkedList) {
      if (CoCoConfiguration.STAT_ENABLED)
        Statistics.v().incNumLinkedLists();
      
      this.linkedList = list;
      this.activeCollectionID = DomainConstant.LIST_LINKED_LIST;
      
      this.arrayList = new ArrayList(this);
      this.inactive = new OptimizableCollection[] {this.arrayList};
    }
  }
  
  private void setupHashArrayList() {
    this.hashArrayList = new HashArrayList(this);
    // Grows inactive by one slot for the new container, so switchContainer finds it there and puts
    // the old active into that slot.
    this.inactive = java.util.Arrays.copyOf(this.inactive, this.inactive.length + 1);
    this.inactive[this.inactive.length - 1] = this.hashArrayList;
  }
  
  @Override
  @Inline
  public final OptimizableList getRuntimeCollection(int conType) {
    // Returns null for a container not yet built: linkedList when the combo began as an ArrayList,
    // or hashArrayList before setupHashArrayList. Throws for IDs of other kinds, including
    // LIST_SINGLETON_LIST and the map and set IDs.
    switch (conType) {
    case DomainConstant.LIST_ARRAY_LIST :
      return this.arrayList;
    case DomainConstant.LIST_LINKED_LIST :
      return this.linkedList;
    case DomainConstant.LIST_HASH_ARRAY_LIST :
      return this.hashArrayList;
    default :
      throw new RuntimeException("Invalid container type ID!");
    }
  }
  
  @Override
  @Inline
  public int getCollectionID(OptimizableCollection c) {
    // Inverse of getRuntimeCollection, by runtime class; any other collection throws.
    if (c instanceof ArrayList)
      return DomainConstant.LIST_ARRAY_LIST;
    else if (c instanceof LinkedList)
      return DomainConstant.LIST_LINKED_LIST;
    else if (c instanceof HashArrayList)
      return DomainConstant.LIST_HASH_ARRAY_LIST;
    else
      throw new RuntimeException("Invalid container type");
  }
  
  @Inline
  public void cleanUp() {
    // After this, getRuntimeCollection returns null for every list ID and switchContainer skips
    // its swap loop. active is kept, so forwarded calls still reach a container.
    this.arrayList = null;
    this.linkedList = null;
    this.hashArrayList = null;
    this.inactive = null;
  }
  
  /**
   * These casts return null when that container has not been built.
   */
  @Inline
  public final ArrayList getArrayList() {
    return (ArrayList) this.arrayList;
  }
  
  @Inline
  public final LinkedList getLinkedList() {
    return (LinkedList) this.linkedList;
  }
  
  @Inline
  public final HashArrayList getHashArrayList() {
    return (HashArrayList) this.hashArrayList;
  }

  @Override
  public final void add(int index, Object element) {
    // An indexed insert counts as one add plus one get (NUM_TOTAL += 2), so it feeds the get share
    // that moves a LinkedList to ArrayList. Unlike add(Object), it also turns profiling on.
    if (profilingNeeded) {
      enableProfiling();
      
      NUM_ADD++;
      NUM_GET++;
      NUM_TOTAL += 2;
      
      int newID = needToSwitch(OPER_ADD);

      if (newID != this.activeCollectionID)
        switchContainer(newID);
    }
    
    ((OptimizableList) active).add$CoCo(index, element);
  }
  
  @Override
  @Inline
  public final int needToSwitch(int type) {
    Statistics.Timer timer = (CoCoConfiguration.STAT_ENABLED) ? Statistics.v().getTimer("listprofiling") : null;
    if (CoCoConfiguration.STAT_ENABLED)
      timer.startTimer();
    
    // With profiling off or no longer needed, the current ID comes back, so callers see no change
    // and skip switchContainer.
    if (profilingEnabled && profilingNeeded) {
      // The first sample point comes on the 51st profiled call, once count has been raised to 50.
      // count is reset only when the list holds more than 5 elements, so a small list is sampled
      // on every call until discardCount runs out.
      if (count == DomainConstant.PROFILING_SAMPLING_RATE) {
        if (size() > DomainConstant.LIST_PROFILING_SIZE_THRESHOLD) {
          count = 0;
    
          // With LIST_PROFILING_GET_THRESHOLD at 0, the right side is 0.0 and the test holds
          // whenever NUM_GET is not negative. A LinkedList larger than 5 at a sample point
          // therefore moves to ArrayList before the contains test is reached.
          if ((activeCollectionID == DomainConstant.LIST_LINKED_LIST) 
              && (NUM_GET >= NUM_TOTAL * DomainConstant.LIST_PROFILING_GET_THRESHOLD)) {
            if (CoCoConfiguration.STAT_ENABLED)
              timer.endTimerAndAccumulate();
            
            // Clearing profilingNeeded makes every profiled operation and this method skip their
            // checks from now on, so profiling makes no further switch for this combo.
            profilingNeeded = false;
            
            return DomainConstant.LIST_ARRAY_LIST;
          }
          else if ((activeCollectionID != DomainConstant.LIST_HASH_ARRAY_LIST)
                  && (NUM_CONTAINS > NUM_TOTAL * DomainConstant.LIST_PROFILING_CONTAINS_THRESHOLD)) {
            if (CoCoConfiguration.STAT_ENABLED)
              timer.endTimerAndAccumulate();
            
            profilingNeeded = false;
            
            // The HashArrayList is created on first choice. setupHashArrayList also places it in
            // inactive for the swap in switchContainer.
            if (hashArrayList == null)
              setupHashArrayList();
            
            return DomainConstant.LIST_HASH_ARRAY_LIST;
          }
        }
        
        // Reached at every sample point that did not switch, including those where the list was
        // too small to test.
        discardCount++;
        
        if (discardCount >= DomainConstant.PROFILING_DISCARD_COMBO_THRESHOLD) {
          discardCount = 0;
          
          /** Never switched before but profiling was pretty much wasted in time and
           * in space so remove it.
           */
          if (!switched)
            active.removeCombo(); // remove bad smelling combo
          else
            profilingNeeded = false;
            
          if (CoCoConfiguration.STAT_ENABLED)
            timer.endTimerAndAccumulate();
          
          return activeCollectionID;
        }
      } else 
        count++;
        
      if (CoCoConfiguration.STAT_ENABLED)
        timer.endTimerAndAccumulate();
      
      return activeCollectionID;
    }
    
    if (CoCoConfiguration.STAT_ENABLED)
      Statistics.v().endTimingAndAccumulate("listprofiling");
    
    return activeCollectionID;
  }
  
  @Override
  @Inline
  public final boolean add(Object element) {
    // Appends are counted only after another operation has enabled profiling. This method never
    // turns it on, so a list that is only appended to is never sampled.
    if (profilingNeeded && profilingEnabled) {
      NUM_ADD++;
      NUM_TOTAL++;
      
      int newID = needToSwitch(OPER_ADD);
      
      if (newID != activeCollectionID)
        switchContainer(newID);
    }
    
    return ((OptimizableList) active).add$CoCo(element);
  } 

  @Override
  @Inline
  public final boolean addAll(int index, Collection c) {
    // Each element of c counts as one add. As with add(Object), profiling must already be enabled.
    if (profilingNeeded && profilingEnabled) {
      int size = c.size();
      NUM_ADD += size;
      NUM_TOTAL += size;
      
      int newID = needToSwitch(OPER_ADD);
      
      if (newID != activeCollectionID)
        switchContainer(newID);
    }
    
    return ((OptimizableList) active).addAll$CoCo(index, c);
  }

  @Override
  @Inline
  public final boolean addAll(Collection c) {
    // needToSwitch runs even when profiling is off, since it then just returns the active ID. Only
    // the counting needs the profilingEnabled guard.
    if (profilingNeeded) {
      if (profilingEnabled) {
        // count every added element as an operation for profiling
        int size = c.size();
        NUM_ADD += size;
        NUM_TOTAL += size;
      }
      
      int newID = needToSwitch(OPER_ADD);

      if (newID != activeCollectionID)
        switchContainer(newID);
    }
    
    return ((OptimizableList) active).addAll$CoCo(c);
  }

  /**
   * Not profiled, like isEmpty, iterator, listIterator, removeAll, retainAll, subList and toArray.
   * These go straight to the active container and leave the counters and the sampling count
   * untouched.
   */
  @Override
  @Inline
  public final void clear() {
    ((OptimizableList) active).clear$CoCo();
  }

  @Override
  @Inline
  public final boolean contains(Object o) {
    // Each lookup raises the contains share. More than 20% of NUM_TOTAL at a sample point moves a
    // list larger than 5 to HashArrayList, unless the LinkedList test above fires first.
    if (profilingNeeded) {
      enableProfiling();
      
      NUM_CONTAINS++;
      NUM_TOTAL++;

      int newID = needToSwitch(OPER_CONTAINS);
      
      if (newID != activeCollectionID)
        switchContainer(newID);
    }
    
    return ((OptimizableList) active).contains$CoCo(o);
  }

  @Override
  @Inline
  public final boolean containsAll(Collection c) {
    if (profilingNeeded) {
      enableProfiling();
      
      // Every element of c counts as one lookup, so a single call with a large collection can push
      // the contains share past 20%.
      NUM_CONTAINS += c.size();
      NUM_TOTAL += c.size();
      
      int newID = needToSwitch(OPER_CONTAINS);
      
      if (newID != activeCollectionID)
        switchContainer(newID);
    }
    
    return ((OptimizableList) active).containsAll$CoCo(c);
  }

  @Override
  @Inline
  public final Object get(int index) {
    if (profilingNeeded) {
      enableProfiling();
      
      NUM_GET++;
      NUM_TOTAL++;
      
      int newID = needToSwitch(OPER_GET);
      
      if (activeCollectionID != newID)
        switchContainer(newID);
    }
    
    return ((OptimizableList) active).get$CoCo(index);
  }

  @Override
  @Inline
  public final int indexOf(Object o) {
    if (profilingNeeded) {
      enableProfiling();
      
      // Scans for o as contains does, so it is counted as a contains.
      NUM_CONTAINS++;
      NUM_TOTAL++;
      
      int newID = needToSwitch(OPER_CONTAINS);
      
      if (newID != activeCollectionID)
        switchContainer(newID);
    }
    
    return ((OptimizableList) active).indexOf$CoCo(o);
  }

  @Override
  @Inline
  public final boolean isEmpty() {
    return ((OptimizableList) active).isEmpty$CoCo();
  }

  @Override
  @Inline
  public final Iterator iterator() {
    return ((OptimizableList) active).iterator$CoCo();
  }

  @Override
  @Inline
  public final int lastIndexOf(Object o) {
    if (profilingNeeded) {
      enableProfiling();
      
      // Only NUM_TOTAL grows here, so lastIndexOf lowers the get and contains shares rather than
      // raising either.
      NUM_TOTAL++;
      
      int newID = needToSwitch(OPER_CONTAINS);

      if (newID != activeCollectionID)
        switchContainer(newID);
    }
    
    return ((OptimizableList) active).lastIndexOf$CoCo(o);
  }

  @Override
  @Inline
  public final ListIterator listIterator() {
    return ((OptimizableList) active).listIterator$CoCo();
  }

  @Override
  @Inline
  public final ListIterator listIterator(int index) {
    return ((OptimizableList) active).listIterator$CoCo(index);
  }

  @Override
  @Inline
  public final Object remove(int index) {
    if (profilingNeeded) {
      enableProfiling();
      
      NUM_REMOVE++;
      NUM_TOTAL++;
      
      // Removals past index 5 also count as a get, so removals deep in the list feed the get
      // share. For example, remove(6) adds 1 to NUM_REMOVE, 1 to NUM_GET and 2 to NUM_TOTAL.
      if (index > DomainConstant.LIST_PROFILING_SIZE_THRESHOLD) {
        NUM_GET++;
        NUM_TOTAL++;
      }
      
      int newID = needToSwitch(OPER_REMOVE);

      if (newID != activeCollectionID)
        switchContainer(newID);
    }
      
    return ((OptimizableList) active).remove$CoCo(index);
  }

  @Override
  @Inline
  public final boolean remove(Object o) {
    if (profilingNeeded) {
      enableProfiling();
      
      NUM_REMOVE++;
      NUM_TOTAL++;
      
      int newID = needToSwitch(OPER_REMOVE);

      if (activeCollectionID != newID)
        switchContainer(newID);
    }
    
    return ((OptimizableList) active).remove$CoCo(o);
  }

  @Override
  @Inline
  public final boolean removeAll(Collection c) {
    return ((OptimizableList) active).removeAll$CoCo(c);
  }

  @Override
  @Inline
  public final boolean retainAll(Collection c) {
    return ((OptimizableList) active).retainAll$CoCo(c);
  }

  @Override
  @Inline
  public final Object set(int index, Object element) {
    // Enables profiling and counts a get without raising NUM_TOTAL or calling needToSwitch. The
    // raised NUM_GET is seen at the next sample point.
    enableProfiling();
    
    NUM_GET++;
    
    return ((OptimizableList) active).set$CoCo(index, element);
  }

  /**
   * Also read by needToSwitch for the size test at sample points.
   */
  @Override
  @Inline
  public final int size() {
    return ((OptimizableList) active).size$CoCo();
  }

  @Override
  @Inline
  public final List subList(int fromIndex, int toIndex) {
    return ((OptimizableList) active).subList$CoCo(fromIndex, toIndex);
  }

  @Override
  @Inline
  public final Object[] toArray() {
    return ((OptimizableList) active).toArray$CoCo();
  }

  @Override
  @Inline
  public final Object[] toArray(Object[] a) {
    return ((OptimizableList) active).toArray$CoCo(a);
  }
}
