package coco.runtime;

import coco.util.ArraySet;
import coco.util.HashSet;

import org.vmmagic.pragma.Inline;

/**
 * Backs a set with either a HashSet (ID 5) or an ArraySet (ID 6). Statistics uses the same IDs
 * when it prints names.
 */
public final class SetCombo extends ContainerCombo {
    private OptimizableSet hashSet;
    private OptimizableSet arraySet;
    private int samplingCount = 0;
    private int size = 0;
    private int hashSampleCount = 0;
    private int count2 = 0;
    
    public SetCombo(OptimizableSet activeSet, int id) {
        // An id of -1 wraps the given set as the active one; an ArraySet gets a HashSet partner
        // joined to this combo, with no table until the elements move to it. Id 5 or 6 builds a
        // fresh set of that type bound to this combo, an ArraySet with its HashSet partner, and
        // marks it as switched.
        if (id == -1) {
            active = activeSet;
            switched = false;
            
            /* Determine the collection type */
            if (active instanceof HashSet) {
                activeCollectionID = DomainConstant.SET_HASH_SET;
                hashSet = (OptimizableSet) active;
            } else if (active instanceof ArraySet) {
                activeCollectionID = DomainConstant.SET_ARRAY_SET;
                arraySet = (OptimizableSet) active;
                hashSet = new HashSet<>(0, this, -1);
            }
        } else {
            if (id == DomainConstant.SET_ARRAY_SET) {
                activeCollectionID = id;
                active = arraySet = new ArraySet<>(this, -1);
                hashSet = new HashSet<>(0, this, -1);
            } else if (id == DomainConstant.SET_HASH_SET) {
                activeCollectionID = id;
                active = hashSet = new HashSet<>(this, -1);
            }
            switched = true;
        }
      
        if (CoCoConfiguration.STAT_ENABLED)
            Statistics.v().incNumSets();
    }
    
    public void setupArraySet() {
        arraySet = new ArraySet<>(this, -1);
    }
    
    /**
     * Answers as the active set does, through its $CoCo method: its public equals
     * comes back here.
     */
    @Override
    public boolean equals(Object o) {
        return ((OptimizableSet) active).equals$CoCo(o);
    }

    @Override
    public int hashCode() {
        return ((OptimizableSet) active).hashCode$CoCo();
    }

    @Inline
    public ArraySet getArraySet() {
        return (ArraySet) arraySet;
    }
    
    @Inline
    public HashSet getHashSet() {
        return (HashSet) hashSet;
    }    
    
    @Inline
    public boolean profilingEnabled() {
        return profilingNeeded;
    }
    
    @Inline
    public int size() {
        // Also stores the size in the size field, which needToSwitch overwrites as well.
        this.size = ((OptimizableSet) active).size$CoCo();
        return size; 
    }
    
    /**
     * Returns null for a type whose backing set has never been created.
     */
    public OptimizableCollection getRuntimeCollection(int conType) {
        switch (conType) {
            case DomainConstant.SET_HASH_SET:
                return this.hashSet;
            case DomainConstant.SET_ARRAY_SET:
                return this.arraySet;
            default:
                throw new RuntimeException("Invalid set type: " + conType);
        }
    }
    
    @Inline
    public int getCollectionID(OptimizableCollection c) {
        if (c instanceof HashSet) {
            return DomainConstant.SET_HASH_SET;
        } else if (c instanceof ArraySet) {
            return DomainConstant.SET_ARRAY_SET;
        }
        throw new RuntimeException("Invalid set type"); 
    }
    
    @Inline
    public int needToSwitch(int type) {
        Statistics.Timer timer = null;
        if (CoCoConfiguration.STAT_ENABLED) {
             timer = Statistics.v().getTimer("setprofiling");
             timer.startTimer();
        }
        // samplingCount runs from 0 to 50, so a sample is taken on every 51st call.
        if (profilingEnabled && profilingNeeded) {
                if (samplingCount == DomainConstant.PROFILING_SAMPLING_RATE) {
                    samplingCount = 0;
                    if (activeCollectionID == DomainConstant.SET_HASH_SET) {
                        // On a HashSet, the size check runs when hashSampleCount reaches 2, which is
                        // the third sample. With fewer than 2 elements and canSwitch() true, it asks
                        // for an ArraySet and creates it first if needed.
                        if (hashSampleCount == DomainConstant.SET_PROFILING_SWITCH_THRESHOLD) {
                            this.size = hashSet.size$CoCo();
                            if (size < DomainConstant.SET_PROFILING_SIZE_LOWER_THRESHOLD && ((HashSet)hashSet).canSwitch()){
                                if (CoCoConfiguration.STAT_ENABLED) 
                                    timer.endTimerAndAccumulate();
                                 hashSampleCount = 0;          
                                 if (this.arraySet == null) {
                                     setupArraySet();
                                 }                                                                 
                                 return DomainConstant.SET_ARRAY_SET;
                            } else {
                                hashSampleCount++;
                            }
                        } else {
                            hashSampleCount++;
                        }                        
                    }
                    // Every sample that does not lead to a switch adds to discardCount. From five
                    // onward, an active HashSet drops its combo; otherwise profiling stops.
                    discardCount++;
                } else
                    samplingCount++;              
            
            if (discardCount >= DomainConstant.PROFILING_DISCARD_COMBO_THRESHOLD) {
                if (active == this.hashSet) {
                    active.removeCombo();
                } else
                    profilingNeeded = false;
            }
            if (CoCoConfiguration.STAT_ENABLED) 
                timer.endTimerAndAccumulate();
            // Returning the current ID means no switch.
            return activeCollectionID;
        } else {
            if (CoCoConfiguration.STAT_ENABLED) 
                timer.endTimerAndAccumulate();
            return this.activeCollectionID;
        }
    }
}
