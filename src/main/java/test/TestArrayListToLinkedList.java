/*
 * Times a workload of mid-list inserts followed by head removals on a list kind picked by the
 * second argument, with statistics switched on or off by the first. The same operations also run
 * on a second list, but that list is filled with String ids and never compared with the first, so
 * it only doubles the work. The remove timer wraps each insert-and-remove pair. At the end, the
 * total time and the timers are printed.
 */
package test;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.Statistics;
import coco.util.ArrayList;
import coco.util.LinkedList;

import java.util.List;
import java.util.Random;

public class TestArrayListToLinkedList {
    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();

        // Must be set before startTiming and the timer registrations so that Statistics sees the
        // chosen setting.
        CoCoConfiguration.STAT_ENABLED = Boolean.parseBoolean(args[0]);
        Statistics.v().startTiming();

        int flag = Integer.parseInt(args[1]);
        Random random;
        Statistics.v().registerTimer("contains");
        Statistics.v().registerTimer("remove");

        List al;
        List oracleList;
        if (flag == 0) {
            System.err.println("Optimized ArrayList");
            al = new ArrayList((ContainerCombo) null);
            oracleList = new ArrayList((ContainerCombo) null);
        } else if (flag == 1) {
            System.err.println("Unoptimized ArrayList");
            al = new ArrayList();
            oracleList = new ArrayList();
        } else if (flag == 2) {
            System.err.println("Optimized LinkedList");
            al = new LinkedList((ContainerCombo) null);
            oracleList = new LinkedList((ContainerCombo) null);
        } else {
            System.err.println("Unoptimized LinkedList");
            al = new LinkedList();
            oracleList = new LinkedList();
        }

        for (int i = 0; i < 10000; i++) {
            Integer id = new Integer(i);
            al.add(id);
            String id2 = id.toString();
            oracleList.add(id2);
        }
        Object o;
        random = new Random();
        for (int i = 0; i < 20000 && al.size() != 0; i++) {
            // The size stays at 10000, because each step adds one element and removes one, so
            // index always falls inside the list.
            int index = random.nextInt(al.size());
            Integer id = new Integer(index);
            String id2 = id.toString();
            Statistics.v().startTiming("remove");
            al.add(index, id2);
            o = al.remove(0);
            oracleList.add(index, id2);
            o = oracleList.remove(0);
            Statistics.v().endTimingAndAccumulate("remove");
            // Only the combo LinkedList class is cast here, so getLast runs for flags 2 and up and
            // is skipped for the ArrayList variants.
            if (al instanceof LinkedList) {
                o = ((LinkedList) al).getLast();
            }
        }

        long time = (System.currentTimeMillis() - startTime);
        System.err.println("Total time elapsed " + time + " ms");
        System.err.println("Time elapsed for concretization: "
                + Statistics.v().getElapsedTime("concretization") + " ms");
        System.err.println("Time spent on contains: "
                + Statistics.v().getElapsedTime("contains") + " ms");
        System.err.println("Time spent on remove: "
                + Statistics.v().getElapsedTime("remove") + " ms");

        Statistics.v().printStat();
    }
}
