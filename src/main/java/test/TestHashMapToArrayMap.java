/*
 * Measures time and peak heap for 1000 rounds of small-map churn. Each round builds two maps of
 * the kind picked by the flag and seeds them with keys "0" and "1". It then gets, puts and removes
 * keys "0" to "4999" on both, asserting that the two lookups agree. After each round it forces a
 * collection and keeps the largest used-heap figure.
 */
package test;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.Statistics;
import coco.util.ArrayMap;
import coco.util.HashMap;

import java.util.Map;

public class TestHashMapToArrayMap {
    public static void main(String[] args) {
        CoCoConfiguration.STAT_ENABLED = Boolean.parseBoolean(args[0]);
        Statistics.v().startTiming();
        // Flag 0 builds HashMaps with a null ContainerCombo, 1 plain HashMaps, and any other value
        // ArrayMaps; a flag above 2 prints no label.
        int flag = Integer.parseInt(args[1]);
        if (flag == 0) {
            System.err.println("HashMap optimized");
        } else if (flag == 1) {
            System.err.println("HashMap unoptimized");
        } else if (flag == 2) {
            System.err.println("ArrayMap unoptimized");
        }
        long starttime = System.currentTimeMillis();
        long largest = 0;
        for (int j = 0; j < 1000; j++) {
            Map m, n;
            if (flag == 0) {
                m = new HashMap((ContainerCombo) null);
                n = new HashMap((ContainerCombo) null);
            } else if (flag == 1) {
                m = new HashMap();
                n = new HashMap();
            } else {
                m = new ArrayMap(null);
                n = new ArrayMap(null);
            }
            for (int i = 0; i < 2; i++) {
                Integer in = new Integer(i);
                m.put(in.toString(), in);
                n.put(in.toString(), in);
            }
            for (int i = 0; i < 5000; i++) {
                String in = new Integer(i).toString();
                // Only keys "0" and "1" hit, because every other key is removed in the same step
                // it is put; so each map ends a round empty.
                Integer s = (Integer) m.get(in);
                Integer t = (Integer) n.get(in);

                m.put(in, new Integer(i));
                n.put(in, new Integer(i));
                n.remove(in);
                m.remove(in);
                assert ((s == null && t == null) || s.equals(t));
            }
            System.gc();
            // Used heap is total minus free, sampled right after System.gc so that it mostly
            // counts live data.
            long mem = Runtime.getRuntime().totalMemory()
                    - Runtime.getRuntime().freeMemory();
            if (mem > largest) {
                largest = mem;
            }
        }
        System.err.println("Space used: " + largest + " bytes");
        System.err.println("Program finished in "
                + (System.currentTimeMillis() - starttime) + " ms");
        System.err.println("Time spent on concretization: "
                + Statistics.v().getElapsedTime("concretization") + "ms");

        Statistics.v().printStat();
    }
}
