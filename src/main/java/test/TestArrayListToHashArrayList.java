/*
 * Fills two lists of the implementation chosen by the flag with the same 10000 Integers, then
 * makes up to 3999 random probes on both. Each probe checks that both lists agree on contains.
 * Each of the 100 rounds builds fresh lists, and the total wall time is printed at the end.
 */
package test;

import coco.runtime.ContainerCombo;
import coco.util.ArrayList;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TestArrayListToHashArrayList {
    public static void main(String[] args) {
        // The flag is the first argument: 0 and 1 pick linked lists, 2 a plain ArrayList, and any
        // other value an ArrayList built with a null ContainerCombo.
        int flag = Integer.parseInt(args[0]);
        long start = System.currentTimeMillis();
        for (int k = 0; k < 100; k++) {
            List list, oracleList;
            if (flag == 0) {
                System.err.println("Optimized LinkedList" + k);
                list = new LinkedList();
                oracleList = new LinkedList();
            } else if (flag == 1) {
                System.err.println("Unoptimized LinkedList");
                list = new coco.util.LinkedList();
                oracleList = new coco.util.LinkedList();
            } else if (flag == 2) {
                System.err.println("Unoptimized ArrayList");
                list = new ArrayList();
                oracleList = new ArrayList();
            } else {
                System.err.println("Optimized ArrayList");
                list = new ArrayList((ContainerCombo) null);
                oracleList = new ArrayList((ContainerCombo) null);
            }
            for (int i = 0; i < 10000; i++) {
                Integer in = new Integer(i);
                list.add(in);
                oracleList.add(in);
            }
            Random random = new Random();
            for (int i = 1; i < 4000 && list.size() != 0; i++) {
                int index = random.nextInt(list.size());
                Integer p = new Integer(index);
                // Integer equality is by value, so while index is below 10000 the probe is usually
                // found; the asserts compare the lists only when assertions are enabled.
                boolean b1 = list.contains(p);
                boolean b2 = oracleList.contains(p);
                assert b1 == b2;
                if (b1) {
                    // A list of Integers never contains the decimal string, so this branch adds p
                    // again, and both lists grow by one per probe.
                    String s = p.toString();
                    b1 = list.contains(s);
                    b2 = oracleList.contains(s);
                    assert b1 == b2;
                    if (!b1) {
                        list.add(p);
                        oracleList.add(p);
                    }
                } else {
                    list.add(p);
                    oracleList.add(p);
                }
            }
        }
        System.out.println("time: "
                + (((double) System.currentTimeMillis()) - start) + " ms");
    }
}
