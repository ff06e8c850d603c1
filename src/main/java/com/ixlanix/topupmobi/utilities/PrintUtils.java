package com.ixlanix.topupmobi.utilities;

import android.content.res.Resources;

import com.android.print.sdk.PrinterInstance;
import com.ixlanix.topupmobi.MainActivity;

/**
 * Prints receipts on the connected printer, reading the brace tags as MainActivity.displayPrint
 * does, and cleans text for sending.
 */
public class PrintUtils {

    /**
     * Prints rcpt line by line (split on "\n", a trailing "\r" dropped), the tags stripped. {AC}/{AL}/{AR}
     * align the line and the following ones; a size tag {C0}-{C3} holds for the following lines too,
     * {C1}-{C3} winning over {C0} in the same line; {BS} makes the whole line bold and {US} underlined
     * ({BR} and {UR} only end them); a line with {BC} prints as a barcode.
     */
    public static void printVoucher(Resources resources, PrinterInstance mPrinter, String rcpt) {
        mPrinter.init();
        int size = 0;
        for (String s : rcpt.split("\n")) {
            s = s.replace("\r", "");

            if (s.contains("{AC}")) mPrinter.setAlign(PrinterInstance.ALIGN_CENTER);
            else if (s.contains("{AR}")) mPrinter.setAlign(PrinterInstance.ALIGN_RIGHT);
            else if (s.contains("{AL}")) mPrinter.setAlign(PrinterInstance.ALIGN_LEFT);

            if (s.contains("{C1}")) size = 1;
            else if (s.contains("{C2}")) size = 2;
            else if (s.contains("{C3}")) size = 3;
            else if (s.contains("{C0}")) size = 0;

            mPrinter.setFont(size, s.contains("{BS}"), s.contains("{US}"));

            String text = s.replaceAll("\\{(AC|AL|AR|BS|BR|US|UR|BC|C[0-3])\\}", "");
            if (s.contains("{BC}")) mPrinter.printBarCode(text);
            else mPrinter.printText(text);
        }
    }

    /** SettingsActivity's test page. */
    public static void printText(Resources resources, PrinterInstance mPrinter) {
        printVoucher(resources, mPrinter, "{AC}{C1}{BS}TEST PRINTER\n{C0}{US}TopUpMobi\n{AL}Printer connected and ready");
    }

    public static String replaceFunnyCharacters(String str) {
        return MainActivity.replaceCharacters(str);
    }
}
