/*
 * Maps an integer group id to a namespace label and to the names of every constant in the matching
 * JavascriptAction enum. The constructor fills actionNames once from the enum's values(), in
 * declaration order, so the array also holds catch-all constants such as unknown. groupName()
 * works out the label from the same id on each call. CameraHandler builds one with id 1.
 */
package co.dordenia.gc_proto_dev.handlers;

import java.util.ArrayList;
import java.util.List;

public final class ActionGroup {

    /**
     * Chooses both the label and the enum; the constructor gives 1 to 6 their own cases, and 0
     * shares the default branch with every other value.
     */
    public final int groupId;

    /**
     * Each entry is exactly the constant's name(), so renaming an enum constant changes the string
     * exposed here.
     */
    public final String[] actionNames;

    /**
     * Ids 0 to 5 have their own labels; 6, negative ids and any id above 6 all give push.
     */
    public final String groupName() {
        return switch (this.groupId) {
            case 0 -> "auth";
            case 1 -> "camera";
            case 2 -> "debug";
            case 3 -> "file";
            case 4 -> "initializer";
            case 5 -> "localStorage";
            default -> "push";
        };
    }

    // Collects the action names of the group; unlisted ids fall back to the auth actions
    public ActionGroup(int groupId) {
        super();
        this.groupId = groupId;
        // Every case below follows the same steps: read values(), copy each name() into a list,
        // then convert the list to an array.
        switch (groupId) {
            case 1: {
                CameraJavascriptAction[] values = CameraJavascriptAction.values();
                // Sized to the constant count, so the list never grows while it is filled.
                List<String> names = new ArrayList<>(values.length);
                for (CameraJavascriptAction value : values) {
                    names.add(value.name());
                }
                // Passing a zero-length array makes toArray allocate a String[] of the right size;
                // an enum with four constants gives a length-4 array.
                this.actionNames = names.toArray(new String[0]);
            }
            break;
            case 2: {
                DebugJavascriptAction[] values = DebugJavascriptAction.values();
                List<String> names = new ArrayList<>(values.length);
                for (DebugJavascriptAction value : values) {
                    names.add(value.name());
                }
                this.actionNames = names.toArray(new String[0]);
            }
            break;
            case 3: {
                FileJavascriptAction[] values = FileJavascriptAction.values();
                List<String> names = new ArrayList<>(values.length);
                for (FileJavascriptAction value : values) {
                    names.add(value.name());
                }
                this.actionNames = names.toArray(new String[0]);
            }
            break;
            case 4: {
                InitializerJavascriptAction[] values = InitializerJavascriptAction.values();
                List<String> names = new ArrayList<>(values.length);
                for (InitializerJavascriptAction value : values) {
                    names.add(value.name());
                }
                this.actionNames = names.toArray(new String[0]);
            }
            break;
            case 5: {
                LocalStorageJavascriptAction[] values = LocalStorageJavascriptAction.values();
                List<String> names = new ArrayList<>(values.length);
                for (LocalStorageJavascriptAction value : values) {
                    names.add(value.name());
                }
                this.actionNames = names.toArray(new String[0]);
            }
            break;
            case 6: {
                PushJavascriptAction[] values = PushJavascriptAction.values();
                List<String> names = new ArrayList<>(values.length);
                for (PushJavascriptAction value : values) {
                    names.add(value.name());
                }
                this.actionNames = names.toArray(new String[0]);
            }
            break;
            // Id 0 lands here together with every id outside 1 to 6, so all of them get the auth
            // action names; for example, 7 gives auth names.
            default: {
                AuthJavascriptAction[] values = AuthJavascriptAction.values();
                List<String> names = new ArrayList<>(values.length);
                for (AuthJavascriptAction value : values) {
                    names.add(value.name());
                }
                this.actionNames = names.toArray(new String[0]);
            }
            break;
        }
    }
}
