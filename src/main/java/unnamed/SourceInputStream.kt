package unnamed

typealias SourceInputStream = java.io.InputStream
