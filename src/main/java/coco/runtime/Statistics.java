/*
 * Holds process-wide counters and timers for the CoCo runtime, reached through the lazily created
 * instance from v(). It keeps counts of optimized lists, maps and sets, a count of container
 * switches for each source and target kind, and named millisecond timers. printStat writes all of
 * these to standard error, only when CoCoConfiguration.STAT_ENABLED is set. It also writes the
 * wall time since the last startTiming().
 */
package coco.runtime;

import java.util.Hashtable;
import java.util.Map;

public class Statistics {
    /**
     * Measures wall-clock milliseconds across repeated start and end pairs, and the elapsed time
     * only grows.
     */
    public static final class Timer {
        Timer() { }
        
        private long startTime = 0;
        private long elapsedTime = 0;
        
        public void startTimer() {
            startTime = System.currentTimeMillis();
        }
        
        /**
         * Adds the time since the last startTimer: a start at 1000 and an end at 1250 add 250. An
         * end with no start measures from 0.
         */
        public void endTimerAndAccumulate() {
            elapsedTime += System.currentTimeMillis() - startTime;
        }
        
        public long getTimeElapsed() {
            return elapsedTime;
        }
    }
    
    /**
     * Indexed by source container id, and each table maps a target id to the number of switches.
     * Ids must be below DOMAIN_TOTAL_CONTAINERS or indexing throws.
     */
    private Hashtable[] switches = new Hashtable[DomainConstant.DOMAIN_TOTAL_CONTAINERS];
    
    private static Statistics instance = null;
    
    private int alShrinkCount = 0;
    
    private int numArrayLists = 0;
    private int numLinkedLists = 0;
    private int numMaps = 0;
    private int numSets = 0;
    
    private Map<String, Timer> timers;
    
    private long start = 0;
    
    public static Statistics v() {
        // The first call creates the instance, and later calls return that same instance.
        if (instance == null)
            instance = new Statistics();
        
        return instance;
    }
    
    private Statistics() {
        timers = new Hashtable<String, Timer>();
        // The two timers are created only when statistics are enabled; any other name is created
        // on first use.
        if (CoCoConfiguration.STAT_ENABLED) {
            registerTimer("concretization");
            registerTimer("profiling");
        }
    }
    
    public void registerTimer(String name) {
        // A name that is already registered gets a fresh timer, which drops its accumulated time.
        timers.put(name, new Timer());
    }
    
    public Timer getTimer(String name) {
        // Unknown names get a new timer, so callers such as SetCombo's "setprofiling" need no
        // prior registration.
        Timer m = timers.get(name);
        
        if (m == null) {
            m = new Timer();
            timers.put(name, m);
        }
        return m;
    }
    
    public void incArrayListShrinkCount() {
        alShrinkCount++;
    }
    
    public void incNumArrayLists() {
        numArrayLists++;
    }
    
    public void incNumLinkedLists() {
        numLinkedLists++;
    }
    
    public void incNumMaps() {
        numMaps++;
    }
    
    public void incNumSets() {
        numSets++;
    }
    
    public void startTiming(String name) {
        Timer t = timers.get(name);
        // Creates the timer on first use, just as getTimer does.
        if (t == null) {
            registerTimer(name);
            t = timers.get(name);
        }
        
        t.startTimer();
    }
    
    public void endTimingAndAccumulate(String name) {
        // The name must already exist, usually from startTiming or getTimer, because the lookup
        // result is used without a check.
        timers.get(name).endTimerAndAccumulate();
    }
    
    public long getElapsedTime(String name) {
        // Names never timed report 0 rather than throwing.
        if (!timers.containsKey(name))
            return 0;
        return timers.get(name).getTimeElapsed();
    }
    
    public void incNumSwitches(int from, int to) {
        Hashtable<Integer, Integer> m = switches[from];
        
        if (m == null) {
            m = new Hashtable<Integer, Integer>();
            switches[from] = m;
        }
        
        // The first switch from 5 to 6 stores 1, and the next replaces it with 2.
        Integer i = m.get(to);
        if (i == null) {
            i = new Integer(1);
            m.put(to, i);
        } else {
            m.put(to, new Integer(i.intValue() + 1));
        }
    }
    
    public void startTiming() {
        // Records the reference point for the total running time that printStat reports.
        this.start = System.currentTimeMillis();
    }
    
    public void printStat() {
        if (!CoCoConfiguration.STAT_ENABLED)
            return;
        
        System.err.println("# ArrayList Objects Optimized: " + this.numArrayLists);
        System.err.println("# LinkedList Objects Optimized: " + this.numLinkedLists);
        System.err.println("# HashMap Objects Optimized: " + this.numMaps);
        System.err.println("# HashSet Objects Optimized: " + this.numSets);
    
        System.err.println("# ArrayList shrinks: " + this.alShrinkCount);
        System.err.println();
        
        System.err.println("Container Swtiches Stat\n");
        int count = 0;
        // Sources are printed in ascending id order and skipped when they have no recorded switch.
        // A blank line follows each source that does.
        for (int i = 0; i < switches.length; i++) {
            Hashtable<Integer, Integer> map = switches[i];
            
            if (map == null)
                continue;
            
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                String from = getContainerNameString(i);
                String to = getContainerNameString(entry.getKey().intValue());
                System.err.println(from + " --> " 
                        + to + ", " 
                        + entry.getValue());
                
                // Sums the count of every source and target pair into the overall switch total.
                count += entry.getValue();
            }
            
            System.err.println();
        }
        
        System.err.println("#Switches: " + count);
        
        // Hashtable iteration order is unspecified, so the timer lines may appear in any order.
        for (Map.Entry<String, Timer> e : timers.entrySet()) {
            System.err.println("Time spent on " + e.getKey() + ": " 
                    + e.getValue().getTimeElapsed() + "ms");
        
        }
        
        // Measured from the last startTiming(), which each driver calls at the start of main.
        long time = System.currentTimeMillis() - this.start;
        
        System.err.println("Total Running Time " + time + " ms");
    }

    private String getContainerNameString(int id) {
        // Every id passed to incNumSwitches must be one of these cases, or printStat throws while
        // printing.
        switch (id) {
        case DomainConstant.LIST_ARRAY_LIST:
            return "ArrayList";
        case DomainConstant.LIST_LINKED_LIST:
            return "LinkedList";
        case DomainConstant.MAP_HASH_MAP:
            return "HashMap";
        case DomainConstant.MAP_ARRAY_MAP:
            return "ArrayMap";
        case DomainConstant.SET_HASH_SET:
            return "HashSet";
        case DomainConstant.SET_ARRAY_SET:
            return "ArraySet";
        case DomainConstant.LIST_HASH_ARRAY_LIST:
            return "HashArrayList";
        default:
            throw new RuntimeException("Unrecognizable container type!");            
        }
    }
    
}
