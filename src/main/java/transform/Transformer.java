package transform;

/**
 * Transforms a value supplied by an {@link Input}.
 *
 * @param <T> type of the input value
 * @param <RT> return type
 */
public interface Transformer<T, RT> {

  /**
   * Transforms the value supplied by the given input.
   *
   * @param input the input supplying the value
   * @return the transformed value
   */
  RT transform(Input<T> input);

  /**
   * Holds the value to be transformed; transform reads it through getValue.
   */
  interface Input<T> {

    T getValue();
  }
}
