/**
 * Исключение с позицией в разбираемом тексте и вложенной причиной
 */
public final class ChatException extends Exception
{
  /** Вложенная причина */
  public Throwable cause;

  /**
   * @param message Сообщение об ошибке
   * @param parser Парсер, позиция которого добавляется в сообщение
   * @param cause Вложенное исключение
   */
  public ChatException(String message, XmlReader parser, Throwable cause)
  {
    super(
      (message == null? "": message + " ") +
      (parser == null? "": "(position:" + parser.getPosition() + ") ") +
      (cause == null? "": "caused by: " + cause)
    );
    this.cause = cause;
  }

  /** Печатает сообщение и стек вложенной причины */
  public final void printStackTrace()
  {
    if (cause == null) {
      super.printStackTrace();
      return;
    }
    synchronized(System.err) {
      System.err.println(super.getMessage() + "; nested exception is:");
      cause.printStackTrace();
    }
  }
}
