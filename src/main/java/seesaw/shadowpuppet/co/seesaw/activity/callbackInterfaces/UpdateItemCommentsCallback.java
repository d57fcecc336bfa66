package seesaw.shadowpuppet.co.seesaw.activity.callbackInterfaces;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Comment;

/**
 * Told by a comment list each time the item's comments come back from the server.
 */
public interface UpdateItemCommentsCallback {
    void updateItemComments(APIObjectList<Comment> comments, int numComments);
}
