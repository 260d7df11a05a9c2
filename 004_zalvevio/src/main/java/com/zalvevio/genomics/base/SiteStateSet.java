/*
 * Records, for each position and each of nStates values, whether that value is set, plus a
 * completion mark passed as value -1. The two bits of a position mean 0 nothing, 1 partial with
 * details in extraPairs, 2 every value set, and 3 every value set and completed. setState moves a
 * position up through these states and drops its pairs once the bits say everything. isSet,
 * isFullySet and isCompleted decode the states, and merge and subRange copy bits and pairs between
 * sets with different starts.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.math.misc.DoubleInt;

import java.util.BitSet;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Manage a set of integer tuples that correspond to sites in the genome. The current implementation uses 2 bits per
 * site for packing values and a sorted set to represent overflow. The bit storage is sized to the range supplied at
 * construction.
 */
public class SiteStateSet {
    /**
     * Holds (position, value) pairs for positions in state 1; value -1 is the completion mark and
     * the other values are those set so far.
     */
    private SortedSet<DoubleInt> extraPairs;
    /**
     * Two bits per position: the low bit sits at 2 * (pos - start) and the high bit just after it.
     */
    private BitSet bits;
    private int start;
    private int end;
    private boolean endInclusive;

    public SiteStateSet(int start, int end, boolean endInclusive) {
        this.start = start;
        this.end = end;
        this.endInclusive = endInclusive;
        bits = new BitSet(length() * 2);
        extraPairs = new TreeSet<>();
    }

    /**
     * Counts the positions: start 100 and end 110 give 10, or 11 when endInclusive.
     */
    private int length() {
        int len = end - start;
        try {
            if (this.endInclusive) {
                len += 1;
            }
            return len;
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }
    }

    // Reads the two state bits stored for a position.
    private int getState(int pos) {
        int state = 0;
        // A position below start gives a negative bit index, which BitSet.get rejects with
        // IndexOutOfBoundsException.
        int offset = pos - start;
        if (bits.get(offset << 1)) {
            state |= 1;
        }

        if (bits.get((offset << 1) + 1)) {
            state |= 2;
        }

        return state;
    }

    private void setBits(int pos, int value) {
        // Writes both bits, clearing as well as setting, so the stored state becomes exactly value
        // & 3; value 2 clears the low bit and sets the high one.
        int offset = pos - start;
        BitSet target;
        int bitIndex;
        boolean bitValue;
        try {
            target = this.bits;
            bitIndex = offset << 1;
            boolean lowBit;
            if ((value & 1) != 0) {
                lowBit = true;
            } else {
                lowBit = false;
            }

            bitValue = lowBit;
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }

        target.set(bitIndex, bitValue);

        try {
            target = this.bits;
            bitIndex = (offset << 1) + 1;
            boolean highBit;
            if ((value & 2) != 0) {
                highBit = true;
            } else {
                highBit = false;
            }

            bitValue = highBit;
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }

        target.set(bitIndex, bitValue);
    }

    /**
     * value is -1 for the completion mark, or a value below nStates. A mark that extraPairs
     * already holds throws IllegalArgumentException "Already set as done".
     */
    public void setState(int pos, int value, int nStates) {
        int state = this.getState(pos);
        try {
            if (value == -1) {
                // With nStates > 1 the completion mark also goes into extraPairs, so it still
                // counts once the values later fill the position.
                if (state == 0) {
					try {
						if (nStates > 1) {
							this.extraPairs.add(new DoubleInt(pos, value));
						}
					} catch (IllegalArgumentException e) {
						throw unwrap(e);
					}

                    this.setBits(pos, 1);
                } else if (state == 1) {
					try {
						if (nStates > 1) {
							if (!this.extraPairs.add(new DoubleInt(pos, value))) {
								throw new IllegalArgumentException("Already set as done");
							}
						} else {
							throw new IllegalArgumentException("Already set as done");
						}
					} catch (IllegalArgumentException e) {
						throw unwrap(e);
					}
				} else if (state == 2) {
                    this.setBits(pos, 3);
                } else {
                    throw new IllegalArgumentException("Already set as done");
                }
            } else if (state == 0) {
				try {
					// With several values the first one goes into extraPairs under state 1; with a
					// single value it fills the position alone, giving state 2.
					if (nStates > 1) {
						this.extraPairs.add(new DoubleInt(pos, value));
						this.setBits(pos, 1);
					} else {
						this.setBits(pos, 2);
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				}
			} else if (state == 1) {
				try {
					// With one value, state 1 can only mean completion was recorded, so setting
					// the value gives 3.
					if (nStates == 1) {
						this.setBits(pos, 3);
					} else {
						// Checks whether every other value is already recorded, reusing one key
						// and changing its n2 for each lookup. With nStates 3, after 0 and 2 have
						// been set, setting 1 finds nothing missing.
						DoubleInt key = new DoubleInt(pos, -1);
						boolean missingAny = false;

						for (int i = 0; i < nStates; ++i) {
							if (i != value) {
								try {
									key.n2 = i;
									if (!this.extraPairs.contains(key)) {
										missingAny = true;
										break;
									}
								} catch (IllegalArgumentException e) {
									throw unwrap(e);
								}
							}
						}

						try {
							if (missingAny) {
								if (!this.extraPairs.add(new DoubleInt(pos, value))) {
									throw new IllegalArgumentException("Already set as done");
								}
							}
						} catch (IllegalArgumentException e) {
							throw unwrap(e);
						}
						// The position is full, so the bits take over: 3 if the completion pair
						// was stored, else 2. Its value pairs are then dropped.
						if (!missingAny) {
                            key.n2 = -1;
                            if (this.extraPairs.contains(key)) {
                                this.setBits(pos, 3);
                                this.extraPairs.remove(key);
                            } else {
                                this.setBits(pos, 2);
                            }

                            for (int i = 0; i < nStates; ++i) {
                                if (i != value) {
									try {
										key.n2 = i;
										this.extraPairs.remove(key);
									} catch (IllegalArgumentException e) {
										throw unwrap(e);
									}
								}
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
					throw unwrap(e);
				}
			} else {
					try {
						if (state == 2) {
							this.setBits(pos, 3);
						} else {
							throw new IllegalArgumentException("Already set as done");
						}
					} catch (IllegalArgumentException e) {
						throw unwrap(e);
					}
            }
        } catch (IllegalArgumentException e) {
			try {
				throw unwrap(e);
			} catch (IllegalArgumentException e2) {
				throw unwrap(e2);
			}
		}

    }

    /**
     * Overwrites this set's bits across the other set's whole range, clearing bits as well, then
     * adds its pairs; otherSet.start must not be below this.start. Example: this start 100 and
     * other start 120 with 10 positions replace bits 40 to 59.
     */
    public void merge(SiteStateSet otherSet) {
        int len = otherSet.length() * 2;
        int offset = (otherSet.start - this.start) * 2;
		try {
			for (int i = 0; i < len; ++i) {
				this.bits.set(i + offset, otherSet.bits.get(i));
			}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}

		this.extraPairs.addAll(otherSet.extraPairs);
    }

    /**
     * Copies the bits from position from onward into a new set that starts at from; from must not
     * be below this set's start.
     */
    public SiteStateSet subRange(int from, int to, boolean includeEnd) {
        SiteStateSet newSet = new SiteStateSet(from, to, includeEnd);
        int len = newSet.length() * 2;
        int offset = (from - this.start) * 2;
		try {
			for (int i = 0; i < len; ++i) {
				newSet.bits.set(i, this.bits.get(i + offset));
			}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}

		DoubleInt lowerBound = new DoubleInt(from, Integer.MIN_VALUE);
        DoubleInt upperBound = null;
        // TreeSet.subSet excludes its upper bound, so moving it to to + 1 keeps the pairs at
        // position to.
        if (includeEnd) {
            upperBound = new DoubleInt(to + 1, Integer.MIN_VALUE);
        } else {
            upperBound = new DoubleInt(to, Integer.MIN_VALUE);
        }

        newSet.extraPairs.addAll(extraPairs.subSet(lowerBound, upperBound));
        return newSet;
    }

    /**
     * States 2 and 3 answer true for any value without looking at the pairs. State 1 checks
     * extraPairs only when nStates > 1, because with one value it means only completion.
     */
    public boolean isSet(int pos, int value, int nStates) {
        int state = this.getState(pos);
		try {
			if (state != 3 && state != 2) {
				try {
					if (state != 0 && nStates > 1) {
						DoubleInt key = new DoubleInt(pos, value);
						return this.extraPairs.contains(key);
					} else {
						return false;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				}
			} else {
				return true;
			}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
    }

    /**
     * Outside states 2 and 3, true only when extraPairs holds the completion pair and a pair for
     * every value below nStates.
     */
    public boolean isFullySet(int pos, int nStates) {
        int state = this.getState(pos);
		try {
			if (state != 3 && state != 2) {
				try {
					if (state != 0 && nStates > 1) {
						DoubleInt key = new DoubleInt(pos, -1);
						if (!this.extraPairs.contains(key)) {
							return false;
						} else {
							for (int i = 0; i < nStates; ++i) {
								try {
									key.n2 = i;
									if (!this.extraPairs.contains(key)) {
										return false;
									}
								} catch (IllegalArgumentException e) {
									throw unwrap(e);
								}
							}

							return true;
						}
					} else {
						return false;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				}
			} else {
				return true;
			}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
    }

    /**
     * State 3 is completed, and so is state 1 when nStates is 1 or the completion pair is stored;
     * states 0 and 2 are not.
     */
    public boolean isCompleted(int pos, int nStates) {
        int state = this.getState(pos);
		try {
			if (state != 0 && state != 2) {
				try {
					if (state != 3 && nStates > 1) {
						DoubleInt key = new DoubleInt(pos, -1);
						return this.extraPairs.contains(key);
					} else {
						return true;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				}
			} else {
				return false;
			}
		} catch (IllegalArgumentException e) {
			throw unwrap(e);
		}
    }

    /**
     * Returns its argument unchanged, so each catch that throws unwrap(e) rethrows the same
     * exception.
     */
    private static IllegalArgumentException unwrap(IllegalArgumentException ex) {
		return ex;
	}
}
