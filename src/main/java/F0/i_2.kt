package F0

/** An item handed to an [x.C_2] receiver. */
interface i_2
