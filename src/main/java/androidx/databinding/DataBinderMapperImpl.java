package androidx.databinding;

/**
 * The mapper DataBindingUtil creates by this name. It merges in the app's mapper, which knows the
 * app's layouts.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // Adds the app's mapper; the merged mapper asks each added mapper in turn for a layout.
    addMapper(new com.app.DataBinderMapperImpl());
  }
}
