package pairs;

/** Two values kept together; callers cast them to the types they stored. */
public final class ValuePair {

    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
