/*
 * Derives protobuf codecs for case classes with shapeless and wraps them as gRPC Marshallers. A
 * case class becomes an HList. Its Fields instance writes each element under a number that starts
 * at 1 and rises by one. decode first groups every length-delimited value by field number, then
 * hands each element its list. For example, HealthStatus writes its HealthCheck as field 1 and its
 * ServerStatus as field 2, and each nested message numbers its own fields from 1 again.
 */
package higherkindness.mu.rpc.internal.encoders

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}

import com.google.protobuf.{ByteString, CodedInputStream, CodedOutputStream, WireFormat}
import higherkindness.mu.rpc.protocol.Empty
import io.grpc.MethodDescriptor.Marshaller
import shapeless.{::, Generic, HList, HNil, Lazy}

/**
 * Protobuf encoding: a case class is a message whose fields are numbered from 1 in declaration
 * order. Fields may be Strings, case classes or Lists of case classes; Unit and Empty are the
 * empty message.
 */
object pbd {

  trait Message[A] {
    def encode(a: A): Array[Byte]
    def decode(bytes: Array[Byte]): A
  }

  /** A field is read from all the values given under its number, in order. */
  trait Field[A] {
    def write(out: CodedOutputStream, number: Int, a: A): Unit
    def read(values: List[ByteString]): A
  }

  trait Fields[L <: HList] {
    def write(out: CodedOutputStream, number: Int, l: L): Unit
    def read(values: Map[Int, List[ByteString]], number: Int): L
  }

  /**
   * Encodes to no bytes and ignores what it decodes, always giving back a.
   */
  private def emptyMessage[A](a: A): Message[A] = new Message[A] {
    def encode(a: A): Array[Byte] = Array.emptyByteArray
    def decode(bytes: Array[Byte]): A = a
  }

  implicit val unitMessage: Message[Unit] = emptyMessage(())

  implicit val emptyTypeMessage: Message[Empty.type] = emptyMessage(Empty)

  implicit def caseClassMessage[A, L <: HList](
      implicit G: Generic.Aux[A, L],
      F: Lazy[Fields[L]]): Message[A] = new Message[A] {
    def encode(a: A): Array[Byte] = {
      val bytes = new ByteArrayOutputStream
      val out = CodedOutputStream.newInstance(bytes)
      F.value.write(out, 1, G.to(a))
      // The coded stream buffers its output, so without flush the array may lack the last fields.
      out.flush()
      bytes.toByteArray
    }

    def decode(bytes: Array[Byte]): A = {
      val in = CodedInputStream.newInstance(bytes)
      // A tag of 0 means the input has ended.
      val values = Iterator.continually(in.readTag()).takeWhile(_ != 0).foldLeft(
        Map.empty[Int, List[ByteString]]) { (values, tag) =>
        // Every field these codecs write is length-delimited; a field of any other wire type is
        // skipped rather than kept.
        if (WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
          val number = WireFormat.getTagFieldNumber(tag)
          // Appending keeps repeated values in wire order, which lists rely on.
          values.updated(number, values.getOrElse(number, Nil) :+ in.readBytes())
        } else {
          in.skipField(tag)
          values
        }
      }
      G.from(F.value.read(values, 1))
    }
  }

  implicit val hnilFields: Fields[HNil] = new Fields[HNil] {
    def write(out: CodedOutputStream, number: Int, l: HNil): Unit = ()
    def read(values: Map[Int, List[ByteString]], number: Int): HNil = HNil
  }

  implicit def hconsFields[H, T <: HList](implicit H: Field[H], T: Fields[T]): Fields[H :: T] =
    new Fields[H :: T] {
      def write(out: CodedOutputStream, number: Int, l: H :: T): Unit = {
        H.write(out, number, l.head)
        T.write(out, number + 1, l.tail)
      }
      def read(values: Map[Int, List[ByteString]], number: Int): H :: T =
        // A number never seen reads from Nil, so that field takes its empty value.
        H.read(values.getOrElse(number, Nil)) :: T.read(values, number + 1)
    }

  implicit val stringField: Field[String] = new Field[String] {
    def write(out: CodedOutputStream, number: Int, a: String): Unit =
      // An empty String is not written, and reading Nil gives it back as empty; if a number
      // repeats, the last value wins.
      if (a.nonEmpty) out.writeString(number, a)
    def read(values: List[ByteString]): String = values.lastOption.fold("")(_.toStringUtf8)
  }

  implicit def messageField[A](implicit M: Message[A]): Field[A] = new Field[A] {
    def write(out: CodedOutputStream, number: Int, a: A): Unit =
      // The nested message is written even when it encodes to nothing, as a tag with zero length.
      out.writeByteArray(number, M.encode(a))
    def read(values: List[ByteString]): A =
      M.decode(values.lastOption.fold(Array.emptyByteArray)(_.toByteArray))
  }

  implicit def listField[A](implicit M: Message[A]): Field[List[A]] = new Field[List[A]] {
    def write(out: CodedOutputStream, number: Int, a: List[A]): Unit =
      a.foreach(v => out.writeByteArray(number, M.encode(v)))
    def read(values: List[ByteString]): List[A] = values.map(v => M.decode(v.toByteArray))
  }

  implicit def marshaller[A](implicit M: Message[A]): Marshaller[A] = new Marshaller[A] {
    def stream(value: A): InputStream = new ByteArrayInputStream(M.encode(value))
    def parse(stream: InputStream): A = M.decode(stream.readAllBytes())
  }
}
