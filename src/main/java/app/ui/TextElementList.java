/*
 * A text made of a header line and its body lines. load reads it from a file line by line, and
 * toText, toTextWithBreaks and getSummary join the stored lines back into strings. Body lines are
 * trimmed and blank ones are dropped as they are added, so no output contains empty source lines.
 * nextFileName picks an unused name for a new custom file in the files directory.
 */
package app.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TextElementList {
    public String header;
    public ArrayList<String> lines;

    /**
     * load sets this to true when the file name contains "elementList".
     */
    public boolean isElementList;


    public TextElementList(String header, boolean isElementList) {
        this.header = header;
        this.isElementList = isElementList;
        lines = new ArrayList<>();
    }

    // first free custom file name in the files directory
    public static String nextFileName(boolean isElementList, Context context){
        String type;
        if (isElementList)
            type = "elementList";
        else
            type = "element";
        File file = context.getFilesDir();
        // For example, with elementCustom1.txt and elementCustom2.txt present, the loop stops at i
        // = 3 and returns elementCustom3.txt; the file itself is not created.
        String fileName = type + "Custom" + 1 + ".txt";
        File custom = new File(file, fileName);
        int i = 1;
        while (custom.exists()){
            i++;
            fileName = type + "Custom" + i + ".txt";
            custom = new File(file, fileName);
        }
        return fileName;
    }

    public static TextElementList load(File file, String fileName){
        if (file.exists()){
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                // The first line becomes the header without trimming; an empty file gives a null
                // header and no lines.
                String header = br.readLine();
                TextElementList list = new TextElementList(header, fileName.contains("elementList"));
                String line;
                while ((line = br.readLine()) != null) {
                    list.addLine(line);
                }
                return list;
            } catch (Exception e) {
                // On a read error the exception is printed and load returns null, whereas a
                // missing file returns a placeholder list.
                e.printStackTrace();
            }
            return null;
        } else{
            // Placeholder returned in place of the missing list, flagged as an element list.
            TextElementList list = new TextElementList("File Missing", true);
            list.addLine("Please reload the list.");
            return list;
        }
    }

    public void addLine(String line){
        // Trimming drops surrounding whitespace, and a line made only of whitespace is discarded.
        line = line.trim();
        if (line.length() > 0)
            lines.add(line);
    }

    public String toText() {
        // Each line is followed by '\n', so lines "a" and "b" give "a\nb\n", and an empty list
        // gives "".
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            result.append(line);
            result.append('\n');
        }
        return result.toString();
    }

    // The share quote for a text without verse or refrain: the lines before the verses (the
    // "Words:" and "Music:" credits that the share code's verse scan skips), one per line.
    public String getSummary() {
        StringBuilder result = new StringBuilder();
        // Only the first two lines are used, joined by one newline, so lines a, b and c give
        // "a\nb".
        for (int i = 0; i < lines.size() && i < 2; i++) {
            if (i > 0)
                result.append('\n');
            result.append(lines.get(i));
        }
        return result.toString();
    }

    public String toTextWithBreaks(boolean doubleSpaced) {
        StringBuilder result = new StringBuilder();
        // When doubleSpaced is true, lines are separated by a blank line, for example "a\n\nb\n\n".
        final String lineSep = doubleSpaced ? "\n\n" : "\n";
        for (String line : lines) {
            result.append(line);
            result.append(lineSep);
        }
        return result.toString();
    }
}
