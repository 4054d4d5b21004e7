/*
 * Checked exception whose message text reports failed daemon calls in ImageInterface.
 */
package rowe;

class ImageInterfaceException extends java.lang.Exception {
    ImageInterfaceException() {
        super();
    }
    ImageInterfaceException(String info) {
        super(info);
    }
}
