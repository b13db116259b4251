package de.zenredor.support;

/**
  *************************************************************
  *
  * Exception that carries a cause, which printStackTrace()
  * prints after its own trace.
  */
public final class ChainedException extends Exception
{
    // cause is only read by printStackTrace()
    private Throwable cause = null;

    public ChainedException(String msg, Throwable original)
    {
        super(msg);
        this.cause = original;
    }

    public final void printStackTrace()
    {
        // If cause is null, this prints "Caused by null" and then throws NullPointerException.
        super.printStackTrace();
        System.err.print("Caused by " + cause);
        cause.printStackTrace();
    }
}
