/*
 * Stresses HashSets built with a null ContainerCombo over 2000 rounds and records peak heap after
 * a forced collection each round. Each round seeds two sets with "0" and "1" and probes strings
 * "0" to "4999", asserting both sets agree. Each miss is added and at once removed again. Finally
 * it adds the Integers 0 to 9, which never equal the strings, so each set ends with 12 elements.
 */
package test;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.Statistics;
import coco.util.HashSet;

import java.util.Set;

public class TestHashSetToArraySet {
    public static void main(String[] args) {
        CoCoConfiguration.STAT_ENABLED = Boolean.parseBoolean(args[0]);
        Statistics.v().startTiming();
        System.err.println("version 9.7");
        // The flag selects only the label printed; both sets are built the same way for every
        // value.
        int flag = Integer.parseInt(args[1]);
        long starttime = System.currentTimeMillis();
        if (flag == 0) {
            System.err.println("Unoptimized HashSet");
        } else if (flag == 1) {
            System.err.println("Optimized HashSet");
        } else if (flag == 2) {
            System.err.println("Optimized HashSet (inter-objects)");
        } else {
            System.err.println("Optimized ArraySet");
        }
        long largest = 0;
        for (int j = 0; j < 2000; j++) {
            Set m, n;

            m = new HashSet((ContainerCombo) null);
            n = new HashSet((ContainerCombo) null);
            for (int i = 0; i < 2; i++) {
                Integer in = new Integer(i);
                m.add(in.toString());
                n.add(in.toString());
            }
            for (int i = 0; i < 5000; i++) {
                String in = new Integer(i).toString();
                boolean b = m.contains(in);
                boolean c = n.contains(in);
                assert (b == c);
                // For i of 0 and 1 the seeded strings are found and nothing changes; every other i
                // adds and then removes, so the size returns to 2.
                if (!b) {
                    m.add(in);
                    n.add(in);
                    m.remove(in);
                    n.remove(in);
                }
            }
            for (int i = 0; i < 10; i++) {
                m.add(new Integer(i));
                n.add(new Integer(i));
            }
            System.gc();
            long mem = Runtime.getRuntime().totalMemory()
                    - Runtime.getRuntime().freeMemory();
            if (mem > largest) {
                largest = mem;
            }
        }
        System.err.println("Memory space: " + largest + "bytes");
        System.err.println("Program finished in "
                + (System.currentTimeMillis() - starttime) + " ms");
        Statistics.v().printStat();
    }
}
