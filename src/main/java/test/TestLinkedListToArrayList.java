/*
 * Runs 10 rounds of random reads, inserts and removals on two lists of the same kind, the kind
 * picked by the flag. Both lists start with the same 10000 Integer objects and receive the very
 * same String objects. Because of that, the asserts can compare by identity (==): any mismatch in
 * position means the two lists have diverged.
 */
package test;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.Statistics;
import coco.util.ArrayList;
import coco.util.LinkedList;

import java.util.List;
import java.util.Random;

public class TestLinkedListToArrayList {
    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();
        CoCoConfiguration.STAT_ENABLED = Boolean.parseBoolean(args[0]);
        Statistics.v().startTiming();

        int flag = Integer.parseInt(args[1]);
        Random random;
        for (int it = 0; it < 10; it++) {
            List list, oracleList;
            if (flag == 0) {
                list = new LinkedList((ContainerCombo) null);
                oracleList = new LinkedList((ContainerCombo) null);
                System.err.println("Optimized LinkedList");
            } else if (flag == 1) {
                list = new LinkedList();
                oracleList = new LinkedList();
                System.err.println("Unoptimized LinkedList");
            } else if (flag == 2) {
                list = new ArrayList();
                oracleList = new ArrayList();
                System.err.println("Unoptimized ArrayList");
            } else {
                list = new ArrayList((ContainerCombo) null);
                oracleList = new ArrayList((ContainerCombo) null);
                System.err.println("Optimized ArrayList");
            }

            for (int i = 0; i < 10000; i++) {
                Integer in = new Integer(i);
                list.add(in);
                oracleList.add(in);
            }
            Object o;
            Object p;

            random = new Random();
            for (int i = 1; i < 40000 && list.size() != 0; i++) {
                // nextInt is called only while the list is non-empty, since the loop test checks
                // size != 0 first.
                int index = random.nextInt(list.size());

                p = oracleList.get(index);
                o = list.get(index);
                assert (o == p);

                // An Integer at the index gets its string form inserted in front of it, and a
                // String there is removed. Example: at index 5 holding 5, "5" goes to index 5 and
                // 5 moves to index 6.
                if (p instanceof Integer) {
                    String s = p.toString();
                    list.add(index, s);
                    oracleList.add(index, s);
                    o = list.get(index);
                    p = oracleList.get(index);
                    assert (o == p);
                } else {
                    o = list.remove(index);
                    p = oracleList.remove(index);
                    assert (o == p);
                }
            }
        }

        long time = (System.currentTimeMillis() - startTime);
        System.err.println("Time eclapsed " + time + " ms");

        Statistics.v().printStat();
    }
}
