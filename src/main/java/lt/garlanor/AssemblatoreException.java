/*
 * Unchecked exception that carries only a message, handed to RuntimeException.
 */
package lt.garlanor;

class AssemblatoreException extends RuntimeException {
    public AssemblatoreException(String s) {
        super(s);
    }
}
