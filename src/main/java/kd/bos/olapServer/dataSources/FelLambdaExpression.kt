package kd.bos.olapServer.dataSources

/**
 * A script computation: the member expressLeft gets the value of expression, for example
 * "v('Account.A1') / v('Account.A2')".
 */
class FelLambdaExpression {
    var expressLeft: String = ""
    var expression: String = ""
}
