/*
 * Parses the 'name' field of a JSON object into bridge commands and runs the 'tid' variant.
 * parseCommands splits the field on ';', classifies each entry by its prefix into a numeric type,
 * and extracts a quoted argument list from between the parentheses. runTidCommand takes a parsed
 * command whose arguments start with 'tid' and stores the key-value pair in a tracking client.
 */
package app.ui;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public final class JsBridgeCommand {
    /**
     * Type code from the prefix table in parseCommands; parsed commands never carry 1.
     */
    public int type;
    public String[] args;

    /**
     * Returns an empty list for a null object or an empty name. Entries that are empty, start with
     * 'none' or match no prefix are dropped, so the result can be shorter than the entry count.
     */
    public static ArrayList parseCommands(JSONObject object) {
        ArrayList commands = new ArrayList();
        if (object == null) {
            return commands;
        } else {
            String names = object.optString("name", "");
            String[] entries = null;
            if (!TextUtils.isEmpty(names)) {
                entries = names.split(";");
            }

            if (entries == null) {
                return commands;
            }

            for (int index = 0; index < entries.length; ++index) {
                int type = 1;
                String entry = entries[index];
                if (!TextUtils.isEmpty(entry)) {
                    // Any candidate value outside 1 to 7 reaches the default branch, where throw
                    // null raises a NullPointerException.
                    int[] candidates = DialogFactory.ordinalValues(7);

                    // The first command type whose prefix starts the entry wins; type 1 ("none") is skipped below
                    for (int candidateIndex = 0; candidateIndex < candidates.length; ++candidateIndex) {
                        int candidate = candidates[candidateIndex];
                        String prefix;
                        switch (candidate) {
                            case 1:
                                prefix = "none";
                                break;
                            case 2:
                                prefix = "js://wappay";
                                break;
                            case 3:
                                prefix = "js://update";
                                break;
                            case 4:
                                prefix = "loc:openweb";
                                break;
                            case 5:
                                prefix = "loc:setResult";
                                break;
                            case 6:
                                prefix = "loc:exit";
                                break;
                            case 7:
                                prefix = "js://localWebPay";
                                break;
                            default:
                                throw null;
                        }

                        if (entry.startsWith(prefix)) {
                            type = candidate;
                            break;
                        }
                    }
                }

                if (type != 1) {
                    JsBridgeCommand command = new JsBridgeCommand();
                    command.type = type;
                    String[] args = null;
                    ArrayList parts = new ArrayList();
                    // Unless both '(' and ')' are present with ')' after '(', args
                    // stays null rather than empty.
                    int open = entry.indexOf('(');
                    int close = entry.lastIndexOf(')');
                    if (open != -1 && close != -1 && close > open) {
                        // Splits on a quote, optional spaces, a comma, optional spaces and a
                        // quote, then strips all quotes. "loc:setResult('tid', 'k', 'v')" gives
                        // type 5 with args tid, k and v. The -1 limit keeps trailing empty parts,
                        // and '()' yields one empty argument.
                        String[] rawArgs = entry.substring(open + 1, close).split("' *, *'", -1);

                        for (int argIndex = 0; argIndex < rawArgs.length; ++argIndex) {
                            String rawArg = rawArgs[argIndex];
                            parts.add(rawArg.trim().replaceAll("'", "").replaceAll("\"", ""));
                        }

                        args = (String[]) parts.toArray(new String[0]);
                    }

                    command.args = args;
                    commands.add(command);
                }
            }

            return commands;
        }
    }

    /**
     * Acts only when there are exactly three arguments and the first is 'tid', and ignores an
     * empty key or value. The command must have args, since args.length is read directly.
     */
    public static void runTidCommand(JsBridgeCommand command) {
        String[] args = command.args;
        if (args.length == 3 && TextUtils.equals("tid", args[0])) {
            TrackingClient client = TrackingClient.getInstance(SessionHolder.getInstance().context);
            String key = args[1];
            String value = args[2];
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                client.put(key, value);
            }
        }

    }
}
