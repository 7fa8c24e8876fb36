/*
 * Times 10000 rounds of building a list, adding one value, reading index 0 10000 times and
 * iterating it once. Flag 0 builds the ArrayList with a null ContainerCombo, and any other flag
 * builds a plain one. Statistics collection is switched on or off by the first argument before
 * timing starts.
 */
package test;

import coco.runtime.CoCoConfiguration;
import coco.runtime.ContainerCombo;
import coco.runtime.Statistics;
import coco.util.ArrayList;

import java.util.Iterator;

public class TestSingletonList {
    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();

        CoCoConfiguration.STAT_ENABLED = Boolean.parseBoolean(args[0]);
        Statistics.v().startTiming();

        int flag = Integer.parseInt(args[1]);
        ArrayList list;
        for (int j = 0; j < 10000; j++) {
            if (flag == 0) {
                list = new ArrayList((ContainerCombo) null);
            } else {
                list = new ArrayList();
            }
            list.add(Integer.valueOf(100));
            for (int i = 0; i < 10000; i++) {
                // The result is discarded, so only the cost of the lookup path itself is measured.
                list.get(0);
            }

            for (Iterator it = list.iterator(); it.hasNext();) {
                it.next();
            }

        }
        long time = (System.currentTimeMillis() - startTime);
        System.err.println("Time eclapsed " + time + " ms");
        Statistics.v().printStat();
    }
}
