/*
 * Computes a points value from a total and a discount-rule step: whole steps plus the leftover
 * fraction of a step, rounded to one decimal place.
 */
package rs.dorvenor.email;

import rs.dorvenor.master.dal.Settings;

public class RacunanjePoena {

    public static void main(String[] args) {
        double poeni = res(3190, 2000);
        round(poeni, 1);
    }

    public static double res(double ukupno, double broj_pravila_popusta) {
        double ostatak_broj_pravila_popusta = (ukupno % broj_pravila_popusta) / broj_pravila_popusta;
        double poeni = 0;
        // For 3190 and 2000 the remainder 1190 gives 0.595, whole steps are (3190 - 1190) / 2000 =
        // 1, so the sum is 1.595 before rounding.
        double multipl = (ukupno - (ukupno % broj_pravila_popusta)) / broj_pravila_popusta;

        poeni = (poeni + multipl) + ostatak_broj_pravila_popusta;
        return Settings.round(poeni, 1);
    }

    /**
     * Scales by 10^places, rounds with Math.round (halves go up), then scales back; negative
     * places are rejected.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

}
