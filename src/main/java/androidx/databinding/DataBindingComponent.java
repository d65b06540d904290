package androidx.databinding;

/**
 * The component that binding adapters are looked up on. The app defines no binding adapters, so
 * it declares no getters and every binding receives null for it.
 */
public interface DataBindingComponent {
}
