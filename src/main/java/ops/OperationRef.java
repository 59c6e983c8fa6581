package ops;

/**
 * Refers to the object that carries out an operation.
 */
public class OperationRef {
    public Object target;

    public OperationRef(Object target) {
        this.target = target;
    }
}
