package source

/** The kind of data a load fetched. */
class LoadData(val dataType: Int)
