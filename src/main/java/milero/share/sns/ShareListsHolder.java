package milero.share.sns;

/**
 * The same lists as ShareLists, under the name the task list uses.
 */
public class ShareListsHolder extends ShareLists {
}
