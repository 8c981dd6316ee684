/*
 * Builds a throwaway benchmark cube on disk and opens it as an OLAP workspace. The init block
 * turns the member arrays into one JSON block per dimension, 13 dimensions in all, plus one
 * nullable object measure partitioned by Year and Period. It writes index.json and cube.json under
 * benchmarkPath, then loads them through OlapMetadata and OlapWorkspace. The command-list getters
 * build query, aggregation and expression commands on first access, using the same member arrays,
 * so every member name they use exists in the cube. close() shuts both workspaces and then deletes
 * the generated files, and does so only once.
 */
package kd.bos.olapServer.performanceStatistics

import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.util.UUID

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools

/**
 * The member arrays are declared above the init block, so Kotlin's top-to-bottom initialization
 * fills them before init reads them through joinMembers. Moving them below init would leave them
 * null while the JSON is built.
 */
class BenchmarkDataProvider(val benchmarkPath:String):Closeable{
    /**
     * The same name is listed in index.json, names the cube folder, and is the key passed to
     * getCubeWorkspace. All three must match.
     */
    private val _cubeName="cubeBenchmarkTest"

    /**
     * These three are assigned only in init, after the metadata files have been written.
     */
    val olapWorkspace:OlapWorkspace
    val cubeWorkspace:CubeWorkspace
    val cube:Cube

    //region 维度成员定义
    val accounts=Array(10000){
        "account${it}"
    }

    /**
     * Only the first 50 entities are queried by selectCommandInfos, and only the first 10 or 20
     * are used by the computing commands.
     */
    val entities= Array(1000){
        "entity${it}"
    }

    val years=arrayOf("FY2018",
        "FY2019",
        "FY2020",
        "FY2021",
        "FY2022")

    /**
     * Gives twelve names, M_M0 through M_M11.
     */
    val periods= Array(12){
        "M_M${it}"
    }

    val scenarios= arrayOf("QRpt",
        "FRpt")

    val process=arrayOf("CC",
        "EJE",
        "EICA",
        "EIT")

    val currencies=arrayOf("EC",
        "PC",
        "CNY",
        "HKD",
        "USD")

    val auditTrails=arrayOf(
        "ATTotal",
        "DataCollection",
        "EntityInput",
        "ADJE",
        "CWP")

    val changeTypes=arrayOf(
        "EndingBalance",
        "YTD",
        "CurrentPeriod",
        "BBOY",
        "BFLY")

    /**
     * At 5000 members this is the second-largest dimension after Account's 10000.
     */
    val internalCompanys= Array(5000){
        "internalCompany${it}"
    }

    val multiGAAPs=arrayOf(
        "PRCGAAP",
        "HKGAAP")

    val dataSorts= arrayOf(
        "Budget",
        "CRate")

    val versions= arrayOf("V1",
        "V2")
    //endregion

    //region private members

    private fun joinMembers(names:Array<String>):String{
        // Each call gives every member a fresh random UUID, so ids differ from run to run even
        // when names repeat.
        val sb=StringBuilder()
        for (name in names) {
            // A comma goes only between entries, so ["FY2018","FY2019"] yields two objects joined
            // by one comma, and an empty array yields "" and so members:[].
            if(sb.isNotEmpty()){sb.append(",")}
            sb.append("""{"name": "${name}","id": "${UUID.randomUUID()}"}""")
        }
        return sb.toString()
    }
    //endregion

    //region 创建数据库
    init {
        //Olap 维度定义
        val indexJson="""
            {
                "cubes":["${_cubeName}"]
            }
            """

        // Account, Entity, Process, AuditTrail, ChangeType, InternalCompany, MultiGAAP, DataSort
        // and Version are written with continuousData false and dataFormat "dk".
        val accountsJson="""{
            "name": "Account",
            "defaultMemberName": "",
            "continuousData": false,
            "dataFormat": "dk",
            "indexFormat": "mv3",
            "allowNull": false,
            "members":[${joinMembers(accounts)}]
        }"""

        val entityJson="""{
		"name": "Entity",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(entities)}]
	}"""

        // Year, Period, Scenario and Currency differ from the rest only by continuousData true and
        // dataFormat "rk".
        val yearJson="""{
		"name": "Year",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(years)}]
	}"""

        val periodJson="""{
		"name": "Period",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(periods)}]
	}"""

        val scenarioJson="""{
		"name": "Scenario",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(scenarios)}]
	}"""

        val processJson="""{
		"name": "Process",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(process)}]
	}"""

        val currencyJson="""{
		"name": "Currency",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(currencies)}]
	}"""

        val auditTrailJson="""{
		"name": "AuditTrail",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(auditTrails)}]
	}"""

        val changeTypeJson="""{
		"name": "ChangeType",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(changeTypes)}]
	}"""

        val internalCompanyJson="""{
		"name": "InternalCompany",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(internalCompanys)}]
	}"""

        val multiGAAPJson="""{
		"name": "MultiGAAP",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(multiGAAPs)}]
	}"""

        val dataSortJson="""{
		"name": "DataSort",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(dataSorts)}]
	}"""

        val versionJson="""{
		"name": "Version",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(versions)}]
	}"""


        // This is a bare "measures" key rather than an object, so it is spliced straight into the
        // cube object after the dimensions array.
        val measureJson="""
       "measures": [{
		"name": "FMONEY",
		"dataType": "object",
		"allowNull": true,
		"dataFormat": "object",
		"isList": false
	}]"""


        // The leading comma lets this fragment follow the measures entry directly inside the cube
        // object.
        val partitionsJson=""",
            "partition":{
            "type" : "dimensionPartition.v1",
            "dimensions" : ["Year", "Period"]
        }
        """

        // Dimensions appear in cube.json in the order listed in this array.
        val totalJson=
            """
		   {
			"name": "${_cubeName}",
			"dimensions":[$accountsJson,
			$entityJson,
			$yearJson,
			$periodJson,
			$scenarioJson,
			$processJson,
			$currencyJson,
			$auditTrailJson,
			$changeTypeJson,
			$internalCompanyJson,
			$multiGAAPJson,
			$dataSortJson,
			$versionJson
			],
			$measureJson
            $partitionsJson
		   }
		"""

        //1.构建投影库
        Files.write(Paths.get(benchmarkPath,"index.json"), listOf(indexJson))
        // The cube folder must exist before cube.json is written into it, hence mkdirs first.
        val cubePath= Paths.get(benchmarkPath,_cubeName)
        cubePath.toFile().mkdirs()
        Files.write(Paths.get(cubePath.toString(),"cube.json"), listOf(totalJson))

        //2.构建工作空间
        val olapMetadata=OlapMetadata.ReadFrom(benchmarkPath)
        // ReadFrom has to run after both files are written, because it reads them from
        // benchmarkPath.
        olapWorkspace= OlapWorkspace(olapMetadata,benchmarkPath)
        cubeWorkspace= olapWorkspace.getCubeWorkspace(_cubeName)
        cube = cubeWorkspace.metadata
    }

    //endregion

    //region测试用对象

   private val _mainMeaName="FMONEY"

    //region 查询测试用命令
    private val _selectCommandInfos=mutableListOf<SelectCommandInfo>()
    /**
     * The list is filled on the first read and handed back as is afterwards. Each command asks for
     * Process, Account and InternalCompany on one entity.
     */
    val selectCommandInfos:List<SelectCommandInfo>
        get() {
            if(_selectCommandInfos.isEmpty()){
                // The cube defines only one measure, so this is FMONEY.
                val measureName=cube.measures[0].name

                // The range 0..49 is inclusive, so it produces 50 commands, one per entity.
                for (entityMember in entities.sliceArray(0..49)) {
                    val selectCommand= SelectCommandInfo()
                    selectCommand.addDims(arrayOf("Process", "Account", "InternalCompany"))
                    //1.维度过滤设置
                    for(dim in cube.dimensions){
                        // Each dimension outside these four is pinned to its first member in the
                        // loaded metadata. Account and Entity get their own filters below, while
                        // Process and InternalCompany stay unfiltered.
                        if(dim.name== "Account" || dim.name=="Process"
                            ||dim.name=="Entity"||dim.name=="InternalCompany")
                            continue
                        selectCommand.addFilter(dim.name,dim.members[0].name)
                    }
                    //2.会计科目轴添加100个科目
                    selectCommand.addFilter("Account",*accounts.sliceArray(100..199))
                    //3.公司轴设置
                    selectCommand.addFilter("Entity",entityMember)
                    //4.数据添加
                    selectCommand.addMeasures(arrayOf(measureName))
                    // Each command also filters Account to accounts 100 through 199, which is 100
                    // members.
                    _selectCommandInfos.add(selectCommand)
                }
            }
            return _selectCommandInfos
        }
    //endregion

    //region 运算测试用命令
    private val _computingCommandInfos= mutableListOf<ComputingCommandInfo>()
    /**
     * Five aggregation commands share one filter list instance and differ only in which block of
     * 21 accounts they sum.
     */
    val computingCommandInfos:List<ComputingCommandInfo>
        get() {
            if(_computingCommandInfos.isEmpty())
            {
                val filter1= mutableListOf<DimensionFilterItem>()
                // The filter covers 10 entities, two periods and the first member of every other
                // filtered dimension. Process and InternalCompany are not filtered.
                DimensionFilterItem.addFilter(filter1, "Entity",entities.sliceArray(0..9))
                DimensionFilterItem.addFilter(filter1, "Year",arrayOf(years[0]))
                DimensionFilterItem.addFilter(filter1, "Period",arrayOf(periods[0],periods[1]))
                DimensionFilterItem.addFilter(filter1, "Scenario",arrayOf(scenarios[0]))
                DimensionFilterItem.addFilter(filter1, "Currency",arrayOf(currencies[0]))
                DimensionFilterItem.addFilter(filter1, "AuditTrail",arrayOf(auditTrails[0]))
                DimensionFilterItem.addFilter(filter1, "ChangeType",arrayOf(changeTypes[0]))
                DimensionFilterItem.addFilter(filter1, "MultiGAAP",arrayOf(multiGAAPs[0]))
                DimensionFilterItem.addFilter(filter1, "DataSort",arrayOf(dataSorts[0]))
                DimensionFilterItem.addFilter(filter1, "Version",arrayOf(versions[0]))
                // The inclusive range 0..20 gives 21 accounts. account0 becomes the left side and
                // account1 through account20 are added to it.
                _computingCommandInfos.add(createAggComputingCommand("Account",
                    accounts.sliceArray(0..20),
                    filter1))

                _computingCommandInfos.add(createAggComputingCommand("Account",
                    accounts.sliceArray(1000..1020),
                    filter1))

                _computingCommandInfos.add(createAggComputingCommand("Account",
                    accounts.sliceArray(2000..2020),
                    filter1))

                _computingCommandInfos.add(createAggComputingCommand("Account",
                    accounts.sliceArray(3000..3020),
                    filter1))

                _computingCommandInfos.add(createAggComputingCommand("Account",
                    accounts.sliceArray(4000..4020),
                    filter1))
            }

            return _computingCommandInfos
        }

    /**
     * 创建聚合运算
     */
    private fun createAggComputingCommand(aggDimension:String,memberArray:Array<String>,filterList:List<DimensionFilterItem>):ComputingCommandInfo{
        val command= ComputingCommandInfo()
        command.mainDimName=aggDimension
        command.mainMeaName=_mainMeaName
        command.filter=filterList
        val expressionItem= AggExpression()
        // The first member is the target and the rest are its operands. A one-element array adds
        // nothing, and an empty array throws on index 0.
        expressionItem.expressLeft=memberArray[0]
        for(i in 1 until memberArray.size){
            expressionItem.add(memberArray[i])
        }
        command.expressionItems.add(expressionItem)
        return command
    }

    private val _computingFelCommandInfos= mutableListOf<ComputingCommandInfo>()
    /**
     * Three ratio commands run over 20 entities and a single period. Unlike the aggregation
     * filter, this one sets no Scenario filter.
     */
    val computingFelCommandInfos:List<ComputingCommandInfo>
        get() {
            if(_computingFelCommandInfos.isEmpty())
            {
                val filter= mutableListOf<DimensionFilterItem>()
                DimensionFilterItem.addFilter(filter, "Entity",entities.sliceArray(0..19))
                DimensionFilterItem.addFilter(filter, "Year",arrayOf(years[0]))
                DimensionFilterItem.addFilter(filter, "Period",arrayOf(periods[0]))
                DimensionFilterItem.addFilter(filter, "Currency",arrayOf(currencies[0]))
                DimensionFilterItem.addFilter(filter, "AuditTrail",arrayOf(auditTrails[0]))
                DimensionFilterItem.addFilter(filter, "ChangeType",arrayOf(changeTypes[0]))
                DimensionFilterItem.addFilter(filter, "MultiGAAP",arrayOf(multiGAAPs[0]))
                DimensionFilterItem.addFilter(filter, "DataSort",arrayOf(dataSorts[0]))
                DimensionFilterItem.addFilter(filter, "Version",arrayOf(versions[0]))
                // Sets account10 to account12 divided by account11, and to 0 when account11 is 0.
                // The ternary keeps the division from running on a zero divisor.
                _computingFelCommandInfos.add(createFelComputingCommand("Account",accounts[10],"v('Account.${accounts[11]}')==0?0:v('Account.${accounts[12]}')/v('Account.${accounts[11]}')",filter))
                _computingFelCommandInfos.add(createFelComputingCommand("Account",accounts[20],"v('Account.${accounts[21]}')==0?0:v('Account.${accounts[22]}')/v('Account.${accounts[21]}')",filter))
                _computingFelCommandInfos.add(createFelComputingCommand("Account",accounts[30],"v('Account.${accounts[31]}')==0?0:v('Account.${accounts[32]}')/v('Account.${accounts[31]}')",filter))
            }
            return _computingFelCommandInfos
        }

    /**
     * 创建fel运算
     */
    private fun createFelComputingCommand(mainDimension:String,left:String,expression:String,filterList:List<DimensionFilterItem>):ComputingCommandInfo{
        val cmd= ComputingCommandInfo()
        cmd.mainDimName=mainDimension
        cmd.mainMeaName=_mainMeaName

        //1.添加过滤
        cmd.filter=filterList

        //2.添加运算表达式
        val exp= FelLambdaExpression()
        // left is the member that receives the result. expression is the formula string passed
        // through unchanged.
        exp.expressLeft=left
        exp.expression=expression
        cmd.addExpression(exp)
        return cmd
    }
    //endregion

    private var _closeProvider:Boolean=true

    /**
     * Removes the cube directory, index.json and the id.seq its cube id came from. benchmarkPath
     * itself stays.
     */
    private fun deleteCubeData(){
        //删除演示cube数据
        FileTools.deleteDir(File(Paths.get(benchmarkPath,_cubeName).toString()))
        File(Paths.get(benchmarkPath,"index.json").toString()).delete()
        File(benchmarkPath,"id.seq").delete()
    }

    //endregion
    override fun close() {
        // The flag makes repeated close calls no-ops. Both workspaces are closed before their
        // files are deleted.
        if(_closeProvider)
        {
            cubeWorkspace.close()
            olapWorkspace.close()
            deleteCubeData()
            // The flag is cleared only after every step has returned. If any step throws, it stays
            // true and a later close runs the whole sequence again.
            _closeProvider=false
        }
    }

}
