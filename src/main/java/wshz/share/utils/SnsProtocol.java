package wshz.share.utils;

/**
 * Marks the classes that take part in the social-network sharing protocol.
 */
public interface SnsProtocol {
}
