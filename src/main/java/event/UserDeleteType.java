package event;

/**
 * Which id {@code TorleLia.userDelete} deletes the user's properties by.
 */
public enum UserDeleteType {
    DELETE_BY_ACCOUNTID,
    DELETE_BY_VISITORID
}
