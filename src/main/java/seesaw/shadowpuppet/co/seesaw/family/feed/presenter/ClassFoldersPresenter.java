/*
 * Loads a child's class folders; onDestroy cancels the pending load.
 */
package seesaw.shadowpuppet.co.seesaw.family.feed.presenter;

public interface ClassFoldersPresenter {

    void fetchClassFolders();

    void onDestroy();
}
