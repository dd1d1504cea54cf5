/*
 * Stand-in for JSR-120 (javax.wireless.messaging), which no registry serves: only the members the
 * game calls. No connection of this type is opened on this host.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
