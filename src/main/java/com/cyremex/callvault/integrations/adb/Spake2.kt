package com.cyremex.callvault.integrations.adb

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * SPAKE2 over edwards25519, as adb's pairing uses it (the form of BoringSSL's `SPAKE2_*`
 * functions): each side sends x·B + h(pw)·M (the client, "alice") or + h(pw)·N (the server,
 * "bob"), takes the other's mask off, and hashes the names, both messages, the shared point and
 * h(pw) with SHA-512 into a 64-byte key. A different password gives a different key, which the
 * pairing notices when the peer's first sealed message does not open.
 *
 * M and N are the points found from the seeds "edwards25519 point generation seed (M)" and
 * "(N)": SHA-256 of the seed, re-hashed until the bytes decode as a point.
 */
internal class Spake2(
    private val role: Role,
    private val myName: ByteArray,
    private val theirName: ByteArray,
    random: SecureRandom = SecureRandom(),
) {
    enum class Role { ALICE, BOB }

    /** A multiple of the cofactor 8, so small-order parts of the peer's point drop out. */
    private val privateKey: BigInteger =
        BigInteger(1, ByteArray(64).also(random::nextBytes)).mod(L).shiftLeft(3)

    private var myMessage: ByteArray? = null
    private var passwordHash = ByteArray(0)
    private var passwordScalar = BigInteger.ZERO

    /** This side's 32-byte message for [password]. */
    fun generateMessage(password: ByteArray): ByteArray {
        passwordHash = MessageDigest.getInstance("SHA-512").digest(password)
        passwordScalar = littleEndian(passwordHash).mod(L)
        val mask = Point.mul(passwordScalar, if (role == Role.ALICE) M else N)
        return Point.add(Point.mul(privateKey, Point.BASE), mask).encode().also { myMessage = it }
    }

    /** The 64-byte shared key from the peer's message; throws on a message that is not a point. */
    fun processMessage(theirMessage: ByteArray): ByteArray {
        val mine = checkNotNull(myMessage) { "generateMessage first" }
        require(theirMessage.size == 32) { "SPAKE2 message of ${theirMessage.size} bytes" }
        val qStar = requireNotNull(Point.decode(theirMessage)) { "SPAKE2 message is not a point" }
        val peersMask = Point.mul(passwordScalar, if (role == Role.ALICE) N else M)
        val shared = Point.mul(privateKey, Point.add(qStar, peersMask.negate())).encode()
        val sha = MessageDigest.getInstance("SHA-512")
        fun put(bytes: ByteArray) {
            val n = bytes.size.toLong()
            sha.update(ByteArray(8) { i -> (n ushr (8 * i)).toByte() })
            sha.update(bytes)
        }
        if (role == Role.ALICE) {
            put(myName); put(theirName); put(mine); put(theirMessage)
        } else {
            put(theirName); put(myName); put(theirMessage); put(mine)
        }
        put(shared)
        put(passwordHash)
        return sha.digest()
    }

    /** An affine point of -x² + y² = 1 + d·x²·y² over GF(2^255 - 19). */
    class Point(val x: BigInteger, val y: BigInteger) {
        fun negate() = Point(P.subtract(x).mod(P), y)

        fun encode(): ByteArray {
            val out = ByteArray(32)
            val bytes = y.toByteArray()
            for (i in 0 until 32) {
                val j = bytes.size - 1 - i
                out[i] = if (j >= 0) bytes[j] else 0
            }
            if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
            return out
        }

        companion object {
            val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE)
            val BASE: Point = decode(
                littleEndianBytes(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)),
            )!!

            fun add(a: Point, b: Point): Point {
                val xx = a.x.multiply(b.x).mod(P)
                val yy = a.y.multiply(b.y).mod(P)
                val dxy = D.multiply(xx).multiply(yy).mod(P)
                val x = a.x.multiply(b.y).add(a.y.multiply(b.x))
                    .multiply(BigInteger.ONE.add(dxy).modInverse(P)).mod(P)
                val y = yy.add(xx).multiply(BigInteger.ONE.subtract(dxy).mod(P).modInverse(P)).mod(P)
                return Point(x, y)
            }

            fun mul(k: BigInteger, point: Point): Point {
                var result = IDENTITY
                for (i in k.bitLength() - 1 downTo 0) {
                    result = add(result, result)
                    if (k.testBit(i)) result = add(result, point)
                }
                return result
            }

            /** The point 32 bytes encode, or null when they encode none. */
            fun decode(bytes: ByteArray): Point? {
                if (bytes.size != 32) return null
                val sign = (bytes[31].toInt() ushr 7) and 1
                val yBytes = bytes.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() }
                val y = littleEndian(yBytes)
                if (y >= P) return null
                val yy = y.multiply(y).mod(P)
                val u = yy.subtract(BigInteger.ONE).mod(P)
                val v = D.multiply(yy).add(BigInteger.ONE).mod(P)
                val xx = u.multiply(v.modInverse(P)).mod(P)
                var x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
                if (x.multiply(x).subtract(xx).mod(P).signum() != 0) x = x.multiply(SQRT_M1).mod(P)
                if (x.multiply(x).subtract(xx).mod(P).signum() != 0) return null
                if (x.signum() == 0 && sign == 1) return null
                if (x.testBit(0) != (sign == 1)) x = P.subtract(x)
                return Point(x, y)
            }
        }
    }

    companion object {
        val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
        val L: BigInteger = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
        private val D: BigInteger = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
        private val SQRT_M1: BigInteger = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

        val M: Point by lazy { seedPoint("edwards25519 point generation seed (M)") }
        val N: Point by lazy { seedPoint("edwards25519 point generation seed (N)") }

        private fun seedPoint(seed: String): Point {
            val sha = MessageDigest.getInstance("SHA-256")
            var v = sha.digest(seed.toByteArray(Charsets.US_ASCII))
            while (true) {
                Point.decode(v)?.let { return it }
                v = sha.digest(v)
            }
        }

        fun littleEndian(bytes: ByteArray): BigInteger = BigInteger(1, bytes.reversedArray())

        private fun littleEndianBytes(value: BigInteger): ByteArray {
            val out = ByteArray(32)
            val be = value.toByteArray()
            for (i in 0 until 32) {
                val j = be.size - 1 - i
                out[i] = if (j >= 0) be[j] else 0
            }
            return out
        }
    }
}
