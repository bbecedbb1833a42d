package app.shoplist.text;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class StringUtils {

    /**
     * Obtain the edit distance between two strings: how many characters would have to be
     * inserted, deleted or substituted in the first argument in order to generate the second string.
     * When the first string is not longer than the second one, it is compared against the
     * prefix of the second string with the same length.
     *
     * @param a First string.
     * @param b Second string.
     * @return The difference between the two strings.
     */
    public static int levenshteinDistance(CharSequence a, CharSequence b) {

        int distance[][]; // Length (a+1,b+1); the array of distances

        int a_i; // Walks from 0 to n through each char in a
        int b_j; // Walks from 0 to n through each char in b
        int cost; // Cost of a substitution (0 or 1, see return)
        int return_value; // Value to return

        // Create matrix to hold intermediate solutions and fill in the initial values.
        // Suppose mn = lengths of a, b
        // In the matrix:
        //   row 0 contains sequential numbers 0-n
        //   col 0 contains sequential numbers 0-m
        //   b runs along rows i represents string a;
        //   a along columns j, represents string b;
        // A successful matrix cell contains the solution between i-1 and j-1.
        //
        // Diagonal:
        //          b0  b1  b2  b3  b(j-1) bj
        //        +---+---+---+---+-------+---+
        //     0  | 0 | 1 | 2 | 3 |   3   | 4 |
        //        +---+---+---+---+-------+---+
        //   a0   | 1 | 0 | 1 | 2 |       |   |
        //        +---+---+---+---+-------+---+
        //   a1   | 2 | 1 | 0 | 1 |       |   | moving on
        //        +---+---+---+---+-------+---+
        //   a(i-1|   |   |   |   |n-1 up | n |
        //        +---+---+---+---+-------+---+
        //   ai   | 3 |   |   |   |  0    | 1 |
        //        +---+---+---+---+-------+---+

        int [] dims = new int[2];
        // The extra row and column hold distances against an empty prefix.
        dims[0] = a.length() + 1;
        dims[1] = b.length() + 1;
        distance = new int[dims[0]][dims[1]];

        // Initiate matrix, first column and first row values.
        for (a_i = 0; a_i <= a.length(); a_i++)
            distance[a_i][0] = a_i;
        for (b_j = 1; b_j <= b.length(); b_j++)
            distance[0][b_j] = b_j;

        // Iterate and process
        for (a_i = 1; a_i <= a.length(); a_i++) {
            for (b_j = 1; b_j <= b.length(); b_j++) {
                cost = a.charAt(a_i - 1) == b.charAt(b_j - 1) ? 0 : 1;
                // Cheapest of deleting from a, inserting into a, or substituting, which is free
                // when the characters match.
                distance[a_i][b_j] = min3(distance[a_i - 1][b_j] + 1, distance[a_i][b_j - 1] + 1, distance[a_i - 1][b_j - 1] + cost);
            }
        }

        // Take the value from the last row: the rightmost cell when a is longer than b,
        // otherwise the cell in the column matching a's length.
        if(a.length() > b.length())
            return_value = distance[a.length()][b.length()];
        else
            return_value = distance[a.length()][a.length()];

        // The full matrix is logged only for close matches, at distance 2 or less.
        if(return_value <= 2) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append(a);
            sb.append(" x ");
            sb.append(b);
            sb.append("\n");
            for (a_i = 0; a_i <= a.length(); a_i++) {
                for (b_j = 0; b_j <= b.length(); b_j++) {
                    sb.append(distance[a_i][b_j]);
                    sb.append(" ");
                }
                sb.append("\n");
            }
            Log.d("LevenshteinDistance\n", sb.toString());
        }
        return return_value;
    }

    /**
     * Obtains the md5 hash of a text as a lowercase hex string.
     *
     * @param text Text to encode.
     * @return md5 normalise text, or {@code null} if MD5 is not available.
     */
    public static String md5(String text){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the default charset, so the hash of non-ASCII text depends on it.
            md.update(text.getBytes());
            byte byteData[] = md.digest();
            //convert the byte to hex format
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                // Masking with 0xff maps a negative byte to 0 to 255, and padding gives two hex
                // digits per byte, 32 characters in all.
                String hex = Integer.toHexString(0xff & byteData[i]);
                while(hex.length() < 2){
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }


    private static int min3(int a, int b, int c) {
        return Math.min(Math.min(a, b), c);
    }

    public static String removeVowelAccents(String text) {
        String accents    = "áéíóúÁÉÍÓÚ";
        String vowels     = "aeiouAEIOU";
        for (int i = 0; i < vowels.length(); i++) {
            // Each accented vowel maps to the plain vowel at the same index, so both strings must
            // stay equal in length and order.
            text = text.replace(accents.charAt(i), vowels.charAt(i));
        }
        return text;
    }

    public static String removeAccents(String text) {
        String accents    = "áéíóúçñ";
        String normalise = "aeioucn";
        for (int i = 0; i < normalise.length(); i++) {
            // Only lowercase ç and ñ are replaced here, besides the lowercase accented vowels.
            text = text.replace(accents.charAt(i), normalise.charAt(i));
        }
        return text;
    }
}
