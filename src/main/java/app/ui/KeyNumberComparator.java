package app.ui;

import com.zalvivex.memory.MainActivity;

import java.util.Comparator;
import java.util.Map;

// Orders entries by the number after the last '/' of their key; keys without one sort last.
public final class KeyNumberComparator implements Comparator {
    public final MainActivity activity;

    public KeyNumberComparator(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(Object left, Object right) {
        int firstNumber;
        int secondNumber;
        Map.Entry<String, ?> first = (Map.Entry) left;
        Map.Entry<String, ?> second = (Map.Entry) right;
        String firstKey = first.getKey();
        try {
            // "a/b/12" gives 12. Without '/' the index is -1 and the whole key is
            // parsed. Empty or non-numeric suffixes throw and map to MAX_VALUE.
            firstNumber = Integer.parseInt(firstKey.substring(firstKey.lastIndexOf('/') + 1));
        } catch (Exception e) {
            firstNumber = Integer.MAX_VALUE;
        }
        String secondKey = second.getKey();
        try {
            secondNumber = Integer.parseInt(secondKey.substring(secondKey.lastIndexOf('/') + 1));
        } catch (Exception e2) {
            secondNumber = Integer.MAX_VALUE;
        }
        // Integer.compare cannot overflow, unlike subtracting MAX_VALUE from a negative number.
        return Integer.compare(firstNumber, secondNumber);
    }
}
