package load

/** What a load was. */
class LoadInfo
